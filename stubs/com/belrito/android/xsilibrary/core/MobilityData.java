// Stand-in for the maker's XSI client SDK: the user's mobility setting.
package com.belrito.android.xsilibrary.core;

public class MobilityData {
    private boolean active;
    private String phoneNumber;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
