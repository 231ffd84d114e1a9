package com.dalsano.mobile.dialer.data;

import android.content.Context;
import android.provider.Settings;

/**
 * The device id sent with the SMS verification.
 */
public class ImeiStore {

    private final Context context;

    public ImeiStore(Context context) {
        this.context = context;
    }

    /** The id the platform gives this device (ANDROID_ID), or "" when it gives none. */
    public String getDeviceIdImei() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
