/*
 * Wraps the app's private SharedPreferences files: "prefs" for plain values, "secure_prefs" for
 * the password and other secure strings, "global_prefs" for settings shared by all users, and one
 * account file per signed-in user name. Each call fetches its file from the app context again.
 * Writes use apply, so they are seen in memory at once and reach disk later. The user name that
 * setCurrentUser stores also selects the account file.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings.
 */
public class PreferenceStore {

    private static final String PREFS = "prefs";
    private static final String SECURE_PREFS = "secure_prefs";
    private static final String KEY_PASSWORD = "uPassword";
    private static final PreferenceStore INSTANCE = new PreferenceStore();

    public static PreferenceStore getInstance() {
        return INSTANCE;
    }

    /**
     * MODE_PRIVATE keeps the file to this app.
     */
    private static SharedPreferences prefs(String name) {
        return AppUtils.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return prefs(PREFS).getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        prefs(PREFS).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs(PREFS).getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs(PREFS).edit().putBoolean(key, value).apply();
    }

    /** The signed-in user's stored password, or null. */
    public static String getPassword() {
        // Read from the secure file, not from "prefs".
        return getSecureString(KEY_PASSWORD, null);
    }

    public static void putPassword(String password) {
        putSecureString(KEY_PASSWORD, password);
    }

    /** Remembers who signed in last, the "uName" that stored-credential sign-in uses. */
    public void setCurrentUser(String userName) {
        putString("uName", userName);
    }

    /** How long ago (ms) the user's password was last changed on this device, 0 when never. */
    public long getLastUpdateTime(String userName) {
        // A change stored at 1,000 and read at 61,000 ms gives 60,000. A stored 0, like a missing
        // key, gives 0.
        long changed = getLong("passwordUpdated_" + userName, 0);
        return changed == 0 ? 0 : System.currentTimeMillis() - changed;
    }

    public void setLastUpdateTime(String userName, long time) {
        // time is an epoch in ms, since getLastUpdateTime subtracts it from the clock. The key is
        // per user name.
        putLong("passwordUpdated_" + userName, time);
    }

    /** Forgets the stored password, so the next start asks for it. */
    public void clearCredentials() {
        // Writing null with putString removes the key, so getPassword gives null again.
        putPassword(null);
    }

    public static String getSecureString(String key, String defaultValue) {
        return prefs(SECURE_PREFS).getString(key, defaultValue);
    }

    public static void putSecureString(String key, String value) {
        prefs(SECURE_PREFS).edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return prefs(PREFS).getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        prefs(PREFS).edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return prefs(PREFS).getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        prefs(PREFS).edit().putLong(key, value).apply();
    }

    public static void remove(String key) {
        prefs(PREFS).edit().remove(key).apply();
    }

    // Settings: the app's settings for all users (global) and the signed-in user's account settings

    private static final String GLOBAL_PREFS = "global_prefs";

    private static SharedPreferences accountPrefs() {
        // The file name follows "uName", so after setCurrentUser with another name the account
        // settings come from that user's file.
        return prefs("account_prefs_" + getString("uName", ""));
    }

    /**
     * Kept in a file of their own, apart from "prefs" and from the account files.
     */
    public static boolean getGlobalBoolean(String key, boolean defaultValue) {
        return prefs(GLOBAL_PREFS).getBoolean(key, defaultValue);
    }

    public static void putGlobalBoolean(String key, boolean value) {
        prefs(GLOBAL_PREFS).edit().putBoolean(key, value).apply();
    }

    public static int getGlobalInt(String key, int defaultValue) {
        return prefs(GLOBAL_PREFS).getInt(key, defaultValue);
    }

    public static void putGlobalInt(String key, int value) {
        prefs(GLOBAL_PREFS).edit().putInt(key, value).apply();
    }

    public static boolean getAccountBoolean(String key, boolean defaultValue) {
        return accountPrefs().getBoolean(key, defaultValue);
    }

    public static void putAccountBoolean(String key, boolean value) {
        accountPrefs().edit().putBoolean(key, value).apply();
    }
}
