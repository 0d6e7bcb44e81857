/*
 * Holds the call settings read from the server in one static instance shared across the process.
 * Setters fill it, and the version checks, the outgoing call option and the mobility check read
 * from it. The version string is cut down to its major release number for comparisons, and the
 * outgoing call option falls through the user's preference, then the configuration, then the
 * connection mode.
 */
package com.belrito.android.common.calls;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.state.ConnectionState;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.AnywhereData;
import com.belrito.android.xsilibrary.core.MobilityData;

import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.util.PreferenceStore;

import java.util.Arrays;
import java.util.List;

/**
 * Process-wide store of the user's call settings as last read from the server.
 */
public class CallSettings {

    private static final CallSettings INSTANCE = new CallSettings();

    private String broadWorksVersion;
    private boolean identityEnabled;
    private MobilityData mobilityData;
    private AnywhereData anywhereData;

    public static CallSettings getInstance() {
        return INSTANCE;
    }

    /** The number of this phone's line, empty when the device does not tell it. */
    public String getOwnPhoneNumber() {
        // The telephony service comes from the controller's application context. Without
        // permission to read the phone state, getLine1Number throws SecurityException, which gives
        // the same empty result as a null number.
        TelephonyManager telephony = (TelephonyManager) CallController.getInstance().getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String number = telephony.getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }

    public boolean hasBroadworksVersion() {
        return broadWorksVersion != null;
    }

    public void setBroadWorksVersion(String version) {
        broadWorksVersion = version;
    }

    public boolean isBroadWorksVersionAbove21() {
        return getMajorVersion() > 21;
    }

    public boolean isBroadWorksVersionAbove20() {
        return getMajorVersion() > 20;
    }

    /** The release number before the first dot, as in "22.0" or "21.sp1"; 0 when unknown. */
    private int getMajorVersion() {
        if (broadWorksVersion == null) {
            return 0;
        }
        try {
            // Worked examples: "22.0" splits to "22", so the above-21 check is true. "21.sp1"
            // gives 21, which is above 20 but not above 21. "R22.0" loses its letter and gives 22.
            // A head with no digits leaves nothing to parse and falls to 0.
            return Integer.parseInt(broadWorksVersion.split("\\.")[0].replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setIdentityEnabled(boolean enabled) {
        identityEnabled = enabled;
    }

    public void setMobilityData(MobilityData data) {
        mobilityData = data;
    }

    public void setAnywhereData(AnywhereData data) {
        anywhereData = data;
    }

    /** The configuration's default calling services, in the order of the outgoing call options. */
    private static final List<String> CALLING_SERVICES = Arrays.asList("callthrough", "callback", "native", "voip");

    /**
     * How outgoing calls go: 0 call-through, 1 call back, 2 this phone, 3 VoIP. The user's stored
     * choice ("OUTGOING_CALL_OPTION"), else the configuration's default calling service, else VoIP
     * in VoIP mode and this phone otherwise.
     */
    public int getOutgoingCallOption() {
        ConfigDetailsBean config = ConfigManager.getInstance().getConfigDetails();
        // indexOf needs an exact match, so "callback" gives 1. An unknown or null service gives
        // -1, which falls back to 3 in VoIP mode and to 2 otherwise. A stored OUTGOING_CALL_OPTION
        // always wins over both.
        int configured = config == null ? -1 : CALLING_SERVICES.indexOf(config.getDefaultCallingService());
        return PreferenceStore.getInt("OUTGOING_CALL_OPTION",
                configured != -1 ? configured : ConnectionState.isVoipModeEnabled() ? 3 : 2);
    }

    /** Whether mobility (the user's own mobile number) is active. */
    public boolean hasMobility() {
        return mobilityData != null && mobilityData.isActive();
    }
}
