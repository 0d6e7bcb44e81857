// Stand-in for the maker's XSI client SDK: a device the user's line is provisioned on.
package com.belrito.android.xsilibrary.core;

public class AccessDevice {
    private String deviceName;
    private String linePort;

    public String getDeviceName() {
        return deviceName;
    }

    public String getLinePort() {
        return linePort;
    }
}
