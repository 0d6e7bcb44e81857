// Stand-in for the maker's XSI client SDK: one mobile identity of the mobility service.
package com.belrito.android.xsilibrary.core;

public class MobileIdentity {
    private String id;
    private String name;
    private String phoneNumber;
    private boolean active;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isEnabled() {
        return active;
    }
}
