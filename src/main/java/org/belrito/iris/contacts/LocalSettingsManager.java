/*
 * Erases the settings kept in the app-private "local_settings" preferences file, so that a new
 * sign-in starts with none of them.
 */
package org.belrito.iris.contacts;

import android.content.Context;

import org.belrito.iris.util.AppUtils;

/**
 * Settings this device keeps for the signed-in user only; a new sign-in starts without them.
 */
public class LocalSettingsManager {

    private static final String PREFS = "local_settings";
    private static final LocalSettingsManager INSTANCE = new LocalSettingsManager();

    public static LocalSettingsManager getInstance() {
        return INSTANCE;
    }

    public void clearSettings() {
        // clear() drops every key in that file, and apply() writes the change in the background
        // without blocking the caller.
        AppUtils.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
