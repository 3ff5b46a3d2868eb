package app.ui2;

import android.util.Log;

/**
 * Writes to the Android log.
 */
public final class Logger {
    private static final String TAG = "WKLog";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    private Logger() {
    }
}
