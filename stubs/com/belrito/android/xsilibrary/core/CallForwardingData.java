// Stand-in for the maker's XSI client SDK: the user's "call forwarding always" setting.
package com.belrito.android.xsilibrary.core;

public class CallForwardingData {
    private boolean active;
    private String phoneNumber;

    public CallForwardingData(boolean active, String phoneNumber) {
        this.active = active;
        this.phoneNumber = phoneNumber;
    }

    public boolean isActive() {
        return active;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
