// Stand-in for the maker's XSI client SDK: one meet-me conference bridge of the user.
package com.belrito.android.xsilibrary.conference;

public class Bridge {
    private String id;
    private boolean active;
    private String phoneNumber;
    private String extension;

    public String getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getExtension() {
        return extension;
    }
}
