// Stand-in for the maker's XSI client SDK: one contact of the XSI directory (or one the app fills in itself).
package com.belrito.android.xsilibrary.directory;

public class ContactInfo implements Cloneable {
    private String firstName;
    private String lastName;
    private String displayName;
    private String impId;
    private String userId;
    private String contactId;
    private String email;
    private String number;
    private String extension;
    private String mobile;
    private String homePhone;
    private String pager;
    private String conferenceId;
    private String conferenceNumber;
    private String conferencePin;
    private String street;
    private String street2;
    private String city;
    private String state;
    private String country;
    private String postalCode;
    private String location;
    private String department;
    private String title;
    private String hiraganaFirstName;
    private String hiraganaLastName;
    private String photoUri;
    private int source;
    private int directoryType;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImpId() {
        return impId;
    }

    public String getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public String getNumber() {
        return number;
    }

    public String getExtension() {
        return extension;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPager() {
        return pager;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public String getConferenceNumber() {
        return conferenceNumber;
    }

    public String getConferencePin() {
        return conferencePin;
    }

    public String getStreet() {
        return street;
    }

    public String getStreet2() {
        return street2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getLocation() {
        return location;
    }

    public String getDepartment() {
        return department;
    }

    public String getTitle() {
        return title;
    }

    public String getHiraganaFirstName() {
        return hiraganaFirstName;
    }

    public String getHiraganaLastName() {
        return hiraganaLastName;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    // the work number is the contact's business number
    public String getWorkPhone() {
        return number;
    }

    // the stand-in keeps one form of the work number, so the flag changes nothing
    public String getWorkPhone(boolean flag) {
        return number;
    }

    public String getMobilePhone() {
        return mobile;
    }

    public String getPersonalPhone() {
        return homePhone;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public void setPager(String pager) {
        this.pager = pager;
    }

    public void setConferenceNumber(String conferenceNumber) {
        this.conferenceNumber = conferenceNumber;
    }

    public void setConferencePin(String conferencePin) {
        this.conferencePin = conferencePin;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHiraganaFirstName(String hiraganaFirstName) {
        this.hiraganaFirstName = hiraganaFirstName;
    }

    public void setHiraganaLastName(String hiraganaLastName) {
        this.hiraganaLastName = hiraganaLastName;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public void setJid(String jid) {
        this.impId = jid;
    }

    public void setWorkPhone(String workPhone) {
        this.number = workPhone;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.number = phoneNumber;
    }

    public void setSource(int source) {
        this.source = source;
    }

    // 2 marks a local contact
    public void setDirectoryType(int directoryType) {
        this.directoryType = directoryType;
    }

    @Override
    public ContactInfo clone() {
        try {
            return (ContactInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
