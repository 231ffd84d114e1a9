package com.dalsano.mobile.dialer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Keeps the SIP core: it creates it when the service is created and drops it when it is destroyed.
 */
public class LinphoneService extends Service {
    private static LinphoneService instance;

    public static boolean isReady() {
        return instance != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CoreManager.create(this);
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A push wakes the service for a call; the launcher starts it without the extra.
        boolean push = intent != null && intent.getBooleanExtra("PushNotification", false);
        Log.i("LinphoneService", push ? "started by a push notification" : "started");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
            CoreManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
