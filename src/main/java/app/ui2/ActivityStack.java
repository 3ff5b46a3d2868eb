package app.ui2;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Remembers the activity that came to the front last.
 */
public class ActivityStack {
    private static final ActivityStack INSTANCE = new ActivityStack();
    private WeakReference<Activity> current;

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    public void setCurrentActivity(Activity activity) {
        current = new WeakReference<>(activity);
    }

    public Activity getCurrentActivity() {
        return current == null ? null : current.get();
    }

    private ActivityStack() {
    }
}
