package org.belrito.iris.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings.
 */
public class PreferenceStore {

    private static final String PREFS = "prefs";
    private static final String SECURE_PREFS = "secure_prefs";

    private static SharedPreferences prefs(String name) {
        return AppUtils.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return prefs(PREFS).getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        prefs(PREFS).edit().putString(key, value).apply();
    }

    public static String getSecureString(String key, String defaultValue) {
        return prefs(SECURE_PREFS).getString(key, defaultValue);
    }

    public static void putSecureString(String key, String value) {
        prefs(SECURE_PREFS).edit().putString(key, value).apply();
    }

    // Calling: the stored sign-in

    public static int getInt(String key, int defaultValue) {
        return prefs(PREFS).getInt(key, defaultValue);
    }

    /** The stored password of the user (secure setting "uPassword"), or null. */
    public static String getPassword() {
        return getSecureString("uPassword", null);
    }
}
