/*
 * Registers the engine's SIP account from the settings taken by initialize or, failing those, from
 * the controller's current configuration. unregister drops the registration, as the controller
 * does in the background when push is on and no call is up.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.config.UCConfiguration;
import com.belrito.android.logging.Logger;
import com.belrito.sip.SipEngine;

/**
 * The SIP registration of the device engine.
 */
public class SipConnectionManager {

    private static final String TAG = Logger.tagOf(SipConnectionManager.class);

    private UCConfiguration.SipSettings settings;

    /** Takes the SIP account of this configuration XML. */
    public void initialize(String configXml) {
        try {
            // A failed read is logged and keeps the settings taken before.
            settings = UCConfiguration.parse(configXml).getSipSettings();
        } catch (Exception e) {
            Logger.error(TAG, "No SIP settings", e);
        }
    }

    /** Registers the SIP account, the configuration's when none was initialized. */
    public void register() {
        UCConfiguration.SipSettings account = settings;
        if (account == null && CallController.getInstance().getUCConfiguration() != null) {
            account = CallController.getInstance().getUCConfiguration().getSipSettings();
        }
        // Without any account, nothing is registered.
        if (account != null) {
            SipEngine.get().register(account.getUserName(), account.getDomain());
        }
    }

    public void unregister() {
        SipEngine.get().unregister();
    }
}
