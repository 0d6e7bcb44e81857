// Stand-in for the maker's XSI client SDK: the user's remote office setting.
package com.belrito.android.xsilibrary.core;

public class RemoteOfficeData {
    private boolean active;
    private String phoneNumber;
    private String primarySetting;
    private String secondarySetting;

    public RemoteOfficeData(boolean active, String phoneNumber, String primarySetting, String secondarySetting) {
        this.active = active;
        this.phoneNumber = phoneNumber;
        this.primarySetting = primarySetting;
        this.secondarySetting = secondarySetting;
    }

    public boolean isActive() {
        return active;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPrimarySetting() {
        return primarySetting;
    }

    public String getSecondarySetting() {
        return secondarySetting;
    }
}
