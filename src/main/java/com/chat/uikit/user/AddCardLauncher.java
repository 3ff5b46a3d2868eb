/*
 * Opens AddBankCardActivity and keeps the caller's callback in one static slot until that screen's
 * finish calls deliver. Only one callback is held, so a second launch before the first screen
 * finishes replaces the earlier callback.
 */
package com.chat.uikit.user;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

/**
 * Opens the add-card screen and hands its result back to the callback once.
 */
public final class AddCardLauncher {

    public interface Callback {
        void onResult(Instrumentation.ActivityResult result);
    }

    private static Callback pending;

    public static void launch(Activity activity, Callback callback) {
        pending = callback;
        activity.startActivity(new Intent(activity, AddBankCardActivity.class));
    }

    /**
     * Called by the add-card screen as it finishes.
     */
    static void deliver(int resultCode, Intent data) {
        // The slot is cleared before the callback runs. Each launch is therefore answered at most
        // once, and a launch made inside the callback keeps its new callback.
        Callback callback = pending;
        pending = null;
        if (callback != null) callback.onResult(new Instrumentation.ActivityResult(resultCode, data));
    }

    private AddCardLauncher() {
    }
}
