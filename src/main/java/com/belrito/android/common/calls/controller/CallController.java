package com.belrito.android.common.calls.controller;

import android.content.Context;

import com.belrito.android.common.config.UCConfiguration;
import com.belrito.android.common.push.PushNotificationRegistrar;
import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xsicore.XsiManager;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceStore;

/**
 * The calling module's controller: it holds the configuration, the XSI clients of the session and
 * the push registration state.
 */
public class CallController {

    private static final String TAG = Logger.tagOf(CallController.class);
    private static CallController instance;

    private final Context context;
    private UCConfiguration ucConfiguration;
    private XsiRequestManager xsiRequestManager;
    private XsiManager xsiManager;
    private CallSettingsData callSettingsData;
    private boolean pushEnabled;
    private boolean ignoreRemoteOffice;
    private boolean pnConnected;

    private CallController(Context context) {
        this.context = context;
    }

    public static synchronized CallController getInstance() {
        if (instance == null) {
            instance = new CallController(AppUtils.getAppContext());
        }
        return instance;
    }

    /**
     * Takes the configuration and the XSI session; with push enabled the push registration is
     * refreshed.
     */
    public void configure(String configXml, boolean pushEnabled, boolean ignoreRemoteOffice,
                          XsiRequestManager requestManager) throws Exception {
        this.ucConfiguration = UCConfiguration.parse(configXml);
        this.pushEnabled = pushEnabled;
        this.ignoreRemoteOffice = ignoreRemoteOffice;
        recreateXsiManagers(requestManager);
        if (pushEnabled) {
            PushNotificationRegistrar.refreshPushRegistrationAsync();
        }
    }

    public void recreateXsiManagers(XsiRequestManager requestManager) {
        xsiRequestManager = requestManager;
        xsiManager = null;
    }

    /** Ends the session: the push registration is removed, which then drops the XSI managers. */
    public void deinit() {
        if (pushEnabled) {
            PushNotificationRegistrar.unregisterPushNotificationsAsync();
        }
        pnConnected = false;
        callSettingsData = null;
    }

    public Context getContext() {
        return context;
    }

    public UCConfiguration getUCConfiguration() {
        return ucConfiguration;
    }

    public boolean isAudioEnabled() {
        return ucConfiguration != null && ucConfiguration.isAudioEnabled();
    }

    public boolean ignoreRemoteOffice() {
        return ignoreRemoteOffice;
    }

    public XsiRequestManager getXsiRequestManager() {
        return xsiRequestManager;
    }

    /** The asynchronous XSI client of the session, made on first use. */
    public synchronized XsiManager getXsiManager() {
        if (xsiManager == null && xsiRequestManager != null) {
            xsiManager = new XsiManager(xsiRequestManager.getCredentials());
        }
        return xsiManager;
    }

    public synchronized void clearXsiManager() {
        xsiManager = null;
    }

    public String getCurrentUsername() {
        return xsiRequestManager == null ? null : xsiRequestManager.getCredentials().getUserName();
    }

    public void setCallSettingsData(CallSettingsData data) {
        callSettingsData = data;
    }

    public CallSettingsData getCachedCallSettingsData() {
        return callSettingsData;
    }

    /** The call settings, read from the server when none are cached. */
    public CallSettingsData getCallSettingsData() {
        if (callSettingsData == null && xsiRequestManager != null) {
            try {
                callSettingsData = xsiRequestManager.getCallSettings();
            } catch (XsiException e) {
                Logger.error(TAG, "Can't read call settings", e);
            }
        }
        return callSettingsData;
    }

    /** The device's push token, as the push service stored it. */
    public String getCallPushToken() {
        return PreferenceStore.getSecureString("KEY_GCM_TOKEN", null);
    }

    public boolean arePNConnected() {
        return pnConnected;
    }

    public void onPNRegisterSuccesfull() {
        pnConnected = true;
    }

    public void onPNRegisterFailed() {
        pnConnected = false;
    }
}
