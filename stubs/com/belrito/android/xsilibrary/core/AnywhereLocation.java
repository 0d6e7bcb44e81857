// Stand-in for the maker's XSI client SDK: one anywhere location (a number calls may also ring).
package com.belrito.android.xsilibrary.core;

public class AnywhereLocation {
    private String phoneNumber;
    private boolean active;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
