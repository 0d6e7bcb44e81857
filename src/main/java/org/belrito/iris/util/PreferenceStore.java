package org.belrito.iris.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings.
 */
public class PreferenceStore {

    private static final String SECURE_PREFS = "secure_prefs";

    private static SharedPreferences securePrefs() {
        return AppUtils.getAppContext().getSharedPreferences(SECURE_PREFS, Context.MODE_PRIVATE);
    }

    public static String getSecureString(String key, String defaultValue) {
        return securePrefs().getString(key, defaultValue);
    }

    public static void putSecureString(String key, String value) {
        securePrefs().edit().putString(key, value).apply();
    }
}
