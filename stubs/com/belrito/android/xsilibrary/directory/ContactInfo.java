// Stand-in for the XSI client SDK's directory contact: only the setters a UMS directory entry
// fills.
package com.belrito.android.xsilibrary.directory;

public class ContactInfo {

    private String firstName;
    private String lastName;
    private String impId;
    private String email;
    private String workPhone;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }
}
