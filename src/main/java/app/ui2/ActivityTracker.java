/*
 * Tracks the foreground activity and runs an app version check when the app comes back to the
 * foreground. When an update is found, it shows an update dialog on the main thread. attach seeds
 * the tracker, runs a first check and registers activity callbacks and a process lifecycle
 * observer. A later foreground return sets pendingCheck, and the next resumed activity runs the
 * check. The check needs a login token and is throttled. Results pass through onVersionReceived,
 * which drops versions with no download URL or already offered, then posts the dialog against a
 * still-alive activity.
 */
package app.ui2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.chat.base.common.AppVersionChecker;
import com.chat.base.config.AppConfig;
import com.chat.base.entity.AppVersion;

import java.lang.ref.WeakReference;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Bound to the main looper, so the dialog runs on the UI thread whatever thread the version
     * callback arrives on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so this process-wide singleton does not keep a finished activity alive.
     */
    private WeakReference<Activity> currentActivity;
    private boolean registered;
    /**
     * Count of started activities; zero means the app is in the background.
     */
    private int startedCount;
    private boolean pendingCheck;
    /**
     * Set by attach so the process ON_START that follows it does not queue a second check on top
     * of the one attach already ran.
     */
    private boolean skipNextStart;
    /**
     * Last version offered; the same version is not offered again during this process.
     */
    private String lastVersion;
    private long lastCheckTime;

    public static ActivityTracker getInstance() {
        return ActivityTrackerHolder.getInstance();
    }

    /**
     * The activity must be non-null, since its application is read for registration.
     */
    public void attach(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        ActivityStack.getInstance().setCurrentActivity(activity);
        onActivityEntered(activity);
        skipNextStart = true;
        // Counts the attaching activity as started, so its later stop brings the count back to
        // zero.
        startedCount = 1;
        registerCallbacks(activity.getApplication());
    }

    public void onActivityEntered(Activity activity) {
        checkAppVersion(activity);
    }

    /**
     * Tries the weak reference first, then ActivityStack; returns null when both are gone or
     * finishing.
     */
    public Activity getTopActivity() {
        Activity activity = peekActivity();
        if (activity != null && !isFinishingOrDestroyed(activity)) return activity;
        activity = ActivityStack.getInstance().getCurrentActivity();
        if (activity != null && !isFinishingOrDestroyed(activity)) return activity;
        return null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedCount == 0) {
            // A start from zero means a return to the foreground; the check waits until resume.
            pendingCheck = true;
        }
        startedCount++;
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        ActivityStack.getInstance().setCurrentActivity(activity);
        if (pendingCheck) {
            pendingCheck = false;
            checkAppVersion(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped so stops of activities started before attach cannot push the count below zero.
        startedCount = Math.max(0, startedCount - 1);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public void onVersionReceived(Activity activity, AppVersion version) {
        if (version == null || TextUtils.isEmpty(version.download_url)) return;
        if (TextUtils.equals(lastVersion, version.app_version)) return;
        // Recorded before scheduling, so a version dropped for lack of a live activity is not
        // retried.
        lastVersion = version.app_version;
        scheduleUpdate(activity, version);
    }

    private ActivityTracker() {

    }

    private Activity peekActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    private void checkAppVersion(Activity activity) {
        // No check runs without a login token.
        if (TextUtils.isEmpty(AppConfig.getInstance().getToken())) return;
        long now = System.currentTimeMillis();
        // Throttle checks to at most one every two seconds
        if (lastCheckTime > 0 && now - lastCheckTime < 2000L) return;
        // Example: a check at 1000 ms blocks one at 2500 ms; one at 3000 ms runs, since 2000 is
        // not below 2000.
        lastCheckTime = now;
        // The target is fixed now but used only when the asynchronous result arrives.
        Activity target = (activity == null || isFinishingOrDestroyed(activity)) ? getTopActivity() : activity;
        AppVersionChecker.getInstance().checkVersion(false, version -> dispatchUpdate(target, version));
    }

    private void scheduleUpdate(Activity activity, AppVersion version) {
        if (version == null || TextUtils.isEmpty(version.download_url)) return;
        Activity target = (activity == null || isFinishingOrDestroyed(activity)) ? getTopActivity() : activity;
        if (target == null || isFinishingOrDestroyed(target)) {
            return;
        }
        // The activity can finish before the post runs, so showUpdateDialog checks it again.
        handler.post(() -> showUpdateDialog(target, version));
    }

    private void dispatchUpdate(Activity activity, AppVersion version) {
        onVersionReceived(activity, version);
    }

    private void showUpdateDialog(Activity activity, AppVersion version) {
        Activity target = activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            target = getTopActivity();
        }
        if (target == null || isFinishingOrDestroyed(target)) return;
        AppUpdater.getInstance().showUpdateDialog(target, version);
    }

    private boolean isFinishingOrDestroyed(Activity activity) {
        return activity.isFinishing() || activity.isDestroyed();
    }

    private void registerCallbacks(Application app) {
        // Guards against registering twice when attach is called again.
        if (registered || app == null) return;
        registered = true;
        app.registerActivityLifecycleCallbacks(this);
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        owner.getLifecycle().addObserver((LifecycleEventObserver) (owner1, event) -> onLifecycleEvent(owner1, event));
    }

    // The first process start after attach is skipped; later ones schedule a version check
    private void onLifecycleEvent(LifecycleOwner source, Lifecycle.Event event) {
        if (event != Lifecycle.Event.ON_START) return;
        if (skipNextStart) {
            skipNextStart = false;
            return;
        }
        pendingCheck = true;
    }

    private static abstract class ActivityTrackerHolder {
        /**
         * Holder idiom: created on first getInstance, with thread safety from class
         * initialisation.
         */
        private static final ActivityTracker instance = new ActivityTracker();

        static ActivityTracker getInstance() {
            return instance;
        }
    }

}
