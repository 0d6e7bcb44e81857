/*
 * Keeps the session's call settings and configuration XML in the secure settings file and serves
 * them through a synchronized read cache. The first load of a key reads the file, and later loads
 * reuse that value until storeSession or releaseKeys clears the cache.
 */
package org.belrito.iris.util;

import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * The session kept from the last sign-in in the app's secure settings, so the calling module can
 * start before the server answers: the call settings as JSON ("SESSION_CALL_SETTINGS") and the
 * configuration XML ("SESSION_CONFIG_XML"). Also the line ports of the user's devices.
 */
public class SessionStore {

    private static final String CALL_SETTINGS = "SESSION_CALL_SETTINGS";
    private static final String CONFIG_XML = "SESSION_CONFIG_XML";

    // the stored values read so far; releaseKeys drops them so none stays in memory
    private static final Map<String, String> opened = new HashMap<>();

    public static boolean hasStoredSession() {
        // Reads the file directly, past the cache, and looks only at the call settings.
        return PreferenceStore.getSecureString(CALL_SETTINGS, null) != null;
    }

    /** The stored call settings, or null. */
    public static CallSettingsData loadCallSettings() {
        // Gson turns a null text into null, so with no stored session the result is null.
        return new Gson().fromJson(open(CALL_SETTINGS), CallSettingsData.class);
    }

    /** The stored configuration XML, or null. */
    public static String loadConfigXml() {
        return open(CONFIG_XML);
    }

    /** Keeps the session of a sign-in: its call settings and configuration XML. */
    public static synchronized void storeSession(CallSettingsData callSettings, String configXml) {
        PreferenceStore.putSecureString(CALL_SETTINGS, new Gson().toJson(callSettings));
        PreferenceStore.putSecureString(CONFIG_XML, configXml);
        // Clearing the cache makes the next load read the values just written.
        opened.clear();
    }

    public static synchronized void releaseKeys() {
        opened.clear();
    }

    private static synchronized String open(String key) {
        if (!opened.containsKey(key)) {
            // A missing key is cached as null too, since containsKey is checked rather than the
            // value.
            opened.put(key, PreferenceStore.getSecureString(key, null));
        }
        return opened.get(key);
    }

    public static void setIncomingLinePort(String linePort) {
        // Line ports go to the plain settings, not the secure ones.
        PreferenceStore.putString("INCOMING_LINE_PORT", linePort);
    }

    public static void setOutgoingLinePort(String linePort) {
        PreferenceStore.putString("OUTGOING_LINE_PORT", linePort);
    }
}
