// Stand-in for the maker's XSI client SDK: the user's assigned services and call settings.
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class CallSettingsData {
    private ArrayList<Integer> services;
    private boolean voiceMessaging;
    private boolean doNotDisturb;

    public boolean hasService(int serviceId) {
        return services != null && services.contains(serviceId);
    }

    public boolean isServiceAssigned(int serviceId) {
        return hasService(serviceId);
    }

    public boolean isVoiceMessagingEnabled() {
        return voiceMessaging;
    }

    public boolean isDoNotDisturb() {
        return doNotDisturb;
    }
}
