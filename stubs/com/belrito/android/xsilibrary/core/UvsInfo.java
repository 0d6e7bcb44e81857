// Stand-in for the maker's XSI client SDK: the user's collaborate (UVS) bridge.
package com.belrito.android.xsilibrary.core;

public class UvsInfo {
    private String phoneNumber;
    private String extension;
    private String bridgeId;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getExtension() {
        return extension;
    }

    public String getBridgeId() {
        return bridgeId;
    }
}
