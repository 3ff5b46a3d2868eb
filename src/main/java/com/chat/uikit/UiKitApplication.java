/*
 * An Application subclass that hands itself to AppContextHolder in onCreate, after super.onCreate
 * and before any activity is created.
 */
package com.chat.uikit;

import android.app.Application;

import app.ui2.AppContextHolder;

/**
 * The app: sets up the context holder at start.
 */
public class UiKitApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.init(this);
    }
}
