/*
 * Answers VoIP questions from CallController's configuration and the active network. It also holds
 * the process-wide dual-persona call option that the call-from setting reads. The fields are
 * static and in memory only, so they reset when the process restarts.
 */
package com.belrito.android.common.state;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UCConfiguration;

/**
 * Whether calls currently go over VoIP, derived from the configuration and the network.
 */
public class ConnectionState {

    private static boolean loggingEnabled;
    // the outgoing call option (the dual-persona choice); -1 until it is set
    private static int callOption = -1;

    public static boolean isVoipModeEnabled() {
        UCConfiguration config = CallController.getInstance().getUCConfiguration();
        // Without a configuration yet, VoIP mode and VoIP over cellular both count as off.
        return config != null && config.isVoipModeEnabled();
    }

    public static boolean isVoipOverCellularEnabled() {
        UCConfiguration config = CallController.getInstance().getUCConfiguration();
        return config != null && config.getVoipOverCellularState();
    }

    /**
     * VoIP is active in VoIP mode while connected over Wi-Fi, or over a mobile network when the
     * configuration allows VoIP over cellular.
     */
    public static boolean isVoipActive() {
        if (!isVoipModeEnabled()) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) CallController.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network, or one that is not connected, means no VoIP.
        if (network == null || !network.isConnected()) {
            return false;
        }
        // Example: Wi-Fi, or any non-mobile type, gives true; a mobile network gives true only
        // when VoIP over cellular is on.
        return network.getType() != ConnectivityManager.TYPE_MOBILE || isVoipOverCellularEnabled();
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void setDualPersonaCallOption(int option) {
        callOption = option;
    }

    public static int getDualPersonaCallOption() {
        return callOption;
    }
}
