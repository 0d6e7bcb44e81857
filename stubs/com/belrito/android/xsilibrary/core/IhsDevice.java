// Stand-in for the maker's XSI client SDK: the device-management entry of a device profile.
package com.belrito.android.xsilibrary.core;

public class IhsDevice {
    private String url;
    private String username;
    private String password;
    private String name;
    private String level;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
