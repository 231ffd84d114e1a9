package com.dalsano.mobile.dialer.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalsano.mobile.dialer.CoreManager;

import org.linphone.core.MediaEncryption;

/**
 * The app's SIP settings: whether the first start (account set-up) is over, the push token, and
 * the core's media encryption. DialerApplication creates it when the app starts.
 */
public class SettingsManager {
    private static final String KEY_FIRST_START = "first_start";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static SettingsManager instance;

    private final SharedPreferences prefs;

    private SettingsManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("sip_settings", Context.MODE_PRIVATE);
    }

    public static synchronized void create(Context context) {
        instance = new SettingsManager(context);
    }

    public static synchronized SettingsManager getInstance() {
        return instance;
    }

    public boolean isFirstStart() {
        return prefs.getBoolean(KEY_FIRST_START, true);
    }

    /** The account is set up, so the first start is over. */
    public void onAccountConfigured() {
        prefs.edit().putBoolean(KEY_FIRST_START, false).apply();
    }

    public void markSetupComplete() {
        onAccountConfigured();
    }

    public void save() {
        onAccountConfigured();
    }

    public void updateFcmToken(String token) {
        prefs.edit().putString(KEY_PUSH_TOKEN, token).apply();
    }

    public void setMediaEncryption(MediaEncryption encryption) {
        CoreManager.getCore().setMediaEncryption(encryption);
    }
}
