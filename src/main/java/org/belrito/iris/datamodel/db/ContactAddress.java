/*
 * Holds the one contact_addresses row a contact may have; contact_id is that table's primary key,
 * so a second address for the same contact would replace the first. saveContact writes the row
 * under the owning contact's id rather than this object's contactId, so that field only matters
 * once the row is read back. Every field is stored as given, with no checks.
 */
package org.belrito.iris.datamodel.db;

/**
 * The postal address of a contact.
 */
public class ContactAddress {

    /**
     * Filled by readParts on read; ignored on save.
     */
    private String contactId;
    private String street;
    private String street2;
    private String city;
    private String region;
    private String state;
    private String country;
    private String postalCode;
    /**
     * Stored in an integer column; no meaning is given to its values here, and an unset field
     * saves as 0.
     */
    private int addressType;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public int getAddressType() {
        return addressType;
    }

    public void setAddressType(int addressType) {
        this.addressType = addressType;
    }
}
