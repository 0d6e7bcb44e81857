// Stand-in for the maker's XSI client SDK: the signed-in user's profile as the XSI server sends it.
package com.belrito.android.xsilibrary.core;

public class UserProfileData {
    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String extension;
    private String userId;
    private String impId;
    private String passwordExpiresDays;

    public String getOwnPhoneNumber() {
        return phoneNumber;
    }

    public String getExtension() {
        return extension;
    }

    public String getUserId() {
        return userId;
    }

    public String getImpId() {
        return impId;
    }

    // the days until the password expires; 0 or less once it has
    public String getPasswordExpiresDays() {
        return passwordExpiresDays;
    }

    public void setPasswordExpiresDays(String passwordExpiresDays) {
        this.passwordExpiresDays = passwordExpiresDays;
    }
}
