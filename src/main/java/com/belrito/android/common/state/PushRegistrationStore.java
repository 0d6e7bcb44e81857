/*
 * Stores the registration id and push token in a private shared-preferences file reached through
 * CallController's context, which must exist before any call.
 */
package com.belrito.android.common.state;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrito.android.common.calls.controller.CallController;

/**
 * Keeps the XSI push registration id and the token it was made with.
 */
public class PushRegistrationStore {

    private static final String PREFS = "push_registration";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_PUSH_TOKEN = "push_token";

    private static SharedPreferences prefs() {
        return CallController.getInstance().getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getRegistrationId() {
        // Null until setRegistrationId has stored one.
        return prefs().getString(KEY_REGISTRATION_ID, null);
    }

    public static void setRegistrationId(String registrationId) {
        // apply writes to disk asynchronously, but the new value can be read from memory at once.
        prefs().edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
    }

    public static void setPushToken(String token) {
        prefs().edit().putString(KEY_PUSH_TOKEN, token).apply();
    }
}
