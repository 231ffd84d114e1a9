/*
 * Stores the signed-in user's tokens, profile, chosen DID number, SIP account settings and which
 * permission prompts were already shown, each under its own key in one private SharedPreferences
 * file. Every setter goes through one of three private put helpers, each committing a single key
 * with apply(), so the in-memory value changes at once and the disk write follows in the
 * background. Getters read straight from the file, with null for absent strings, false for absent
 * flags and a fixed default for absent numbers. Several setter and getter pairs have different
 * names but share a key, so callers must pair them by key, not by name.
 */
package com.dalsano.mobile.dialer.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The account and SIP settings, kept in SharedPreferences, one key per setting.
 */
public class AppPreferences {

    /**
     * File name of the store; changing it leaves every value saved under the old name unread.
     */
    private static final String PREFS_NAME = "app_preferences";

    /**
     * These strings are what is written on disk; renaming one makes values saved under the old key
     * unreadable.
     */
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_ACCOUNT_NUMBER = "account_number";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_BALANCE = "balance";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_DID_NUMBER = "did_number";
    private static final String KEY_DOMAIN = "domain";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_EXPIRE = "expire";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_MEDIA_ENCRYPTION = "media_encryption";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_PROXY = "proxy";
    private static final String KEY_TRANSPORT = "transport";
    private static final String KEY_USE_OUTBOUND_PROXY = "use_outbound_proxy";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_AUDIO_PERMISSION_ASKED = "audio_permission_asked";
    private static final String KEY_CONTACTS_PERMISSION_ASKED = "contacts_permission_asked";
    private static final String KEY_PHONE_STATE_PERMISSION_ASKED = "phone_state_permission_asked";

    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app, and every AppPreferences opened with this name
        // reads and writes the same set of values.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void putString(String key, String value) {
        // Each call opens its own editor, so a run of setters makes one write per key rather than
        // one batch; apply() returns before the disk write finishes.
        prefs.edit().putString(key, value).apply();
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void clearAll() {
        // Removes every key at once, including the tokens and the logged-in flag, so afterwards
        // isLoggedIn() returns false and every string getter returns null.
        prefs.edit().clear().apply();
    }

    // Tokens

    public void setAccessToken(String token) {
        putString(KEY_ACCESS_TOKEN, token);
    }

    public String getAccessToken() {
        // Null when no token has been stored or after clearAll().
        return prefs.getString(KEY_ACCESS_TOKEN, null);
    }

    public void setRefreshToken(String token) {
        putString(KEY_REFRESH_TOKEN, token);
    }

    public String getRefreshToken() {
        return prefs.getString(KEY_REFRESH_TOKEN, null);
    }

    // Login state

    public void setLoggedIn(boolean loggedIn) {
        putBoolean(KEY_LOGGED_IN, loggedIn);
    }

    public boolean isLoggedIn() {
        // Defaults to false, so a fresh install counts as logged out.
        return prefs.getBoolean(KEY_LOGGED_IN, false);
    }

    // Profile

    public void setFirstName(String firstName) {
        putString(KEY_FIRST_NAME, firstName);
    }

    public String getFirstName() {
        return prefs.getString(KEY_FIRST_NAME, null);
    }

    public void setLastName(String lastName) {
        putString(KEY_LAST_NAME, lastName);
    }

    public String getLastName() {
        return prefs.getString(KEY_LAST_NAME, null);
    }

    public void setEmail(String email) {
        putString(KEY_EMAIL, email);
    }

    public String getEmail() {
        return prefs.getString(KEY_EMAIL, null);
    }

    /** The user's own number: dial code plus digits. */
    public void setMobile(String mobile) {
        // Stored under the same key that getPhone() reads.
        putString(KEY_PHONE, mobile);
    }

    public String getPhone() {
        return prefs.getString(KEY_PHONE, null);
    }

    /** The country dial code. */
    public void setCountry(String country) {
        // Read back by getCountryCode().
        putString(KEY_COUNTRY, country);
    }

    public String getCountryCode() {
        return prefs.getString(KEY_COUNTRY, null);
    }

    public void setUserId(String userId) {
        putString(KEY_USER_ID, userId);
    }

    public String getUserId() {
        return prefs.getString(KEY_USER_ID, null);
    }

    public void setAccountNumber(String accountNumber) {
        putString(KEY_ACCOUNT_NUMBER, accountNumber);
    }

    public void setBalance(String balance) {
        putString(KEY_BALANCE, balance);
    }

    public String getBalance() {
        return prefs.getString(KEY_BALANCE, null);
    }

    /** The DID number chosen as the SIP account. */
    public void setDidNumberContact(String number) {
        // Shares its key with setSipUsername(), so whichever of the two runs last decides what
        // getDidNumberContact() returns.
        putString(KEY_DID_NUMBER, number);
    }

    public String getDidNumberContact() {
        return prefs.getString(KEY_DID_NUMBER, null);
    }

    // SIP configuration

    public void setDomain(String domain) {
        putString(KEY_DOMAIN, domain);
    }

    public String getDomain() {
        return prefs.getString(KEY_DOMAIN, null);
    }

    /** 0 = UDP, 1 = TCP, 2 = TLS. */
    public void setTransport(int transport) {
        putInt(KEY_TRANSPORT, transport);
    }

    public int getTransport() {
        // A missing value reads as 0, the UDP code.
        return prefs.getInt(KEY_TRANSPORT, 0);
    }

    /** The media encryption, 0..3. */
    public void setMediaEncryption(int mediaEncryption) {
        putInt(KEY_MEDIA_ENCRYPTION, mediaEncryption);
    }

    public int getMediaEncryption() {
        // A missing value reads as 0.
        return prefs.getInt(KEY_MEDIA_ENCRYPTION, 0);
    }

    public void setProxy(String proxy) {
        putString(KEY_PROXY, proxy);
    }

    public String getProxy() {
        return prefs.getString(KEY_PROXY, null);
    }

    public void setUseOutboundProxy(boolean enabled) {
        putBoolean(KEY_USE_OUTBOUND_PROXY, enabled);
    }

    public boolean isProxyEnabled() {
        // Reads the flag written by setUseOutboundProxy(); false when never set.
        return prefs.getBoolean(KEY_USE_OUTBOUND_PROXY, false);
    }

    /** Registration expiry in seconds. */
    public void setExpire(int expire) {
        // Read back by getProxyExpire(), the only getter for this key.
        putInt(KEY_EXPIRE, expire);
    }

    public int getProxyExpire() {
        // 3600 seconds, one hour, when no expiry has been stored.
        return prefs.getInt(KEY_EXPIRE, 3600);
    }

    public void setAppId(String appId) {
        // Read back by getLinphoneConfigAppId().
        putString(KEY_APP_ID, appId);
    }

    public String getLinphoneConfigAppId() {
        return prefs.getString(KEY_APP_ID, null);
    }

    /** The SIP user name is the DID number. */
    public void setSipUsername(String username) {
        // Writes the DID key, so setDidNumberContact("A") followed by setSipUsername("B") makes
        // getDidNumberContact() return "B".
        putString(KEY_DID_NUMBER, username);
    }

    // Permission requests already made ("true" once asked)

    public void setPhoneStatePermissionAsked(String asked) {
        // Stored as text rather than a boolean, so a reader must compare the string.
        putString(KEY_PHONE_STATE_PERMISSION_ASKED, asked);
    }

    public void setAudioPermissionAsked(String asked) {
        putString(KEY_AUDIO_PERMISSION_ASKED, asked);
    }

    public void setContactsPermissionAsked(String asked) {
        putString(KEY_CONTACTS_PERMISSION_ASKED, asked);
    }
}
