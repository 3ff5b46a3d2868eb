package app.ui2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * Holds the application, set once at start by the Application subclass.
 */
public class AppContextHolder {
    private static final AppContextHolder INSTANCE = new AppContextHolder();

    public Application application;

    public static AppContextHolder get() {
        return INSTANCE;
    }

    public static void init(Application application) {
        INSTANCE.application = application;
    }

    /**
     * The current activity while it is neither finishing nor destroyed, else the application.
     */
    public Context getCurrentContext() {
        Activity activity = ActivityStack.getInstance().getCurrentActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            return activity;
        }
        return application;
    }

    private AppContextHolder() {
    }
}
