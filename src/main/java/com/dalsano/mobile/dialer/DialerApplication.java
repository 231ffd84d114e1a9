package com.dalsano.mobile.dialer;

import android.app.Application;

import com.dalsano.mobile.dialer.settings.SettingsManager;

/**
 * Creates the app's settings when the app's process starts, before any screen, service or push
 * receiver runs.
 */
public class DialerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SettingsManager.create(this);
    }
}
