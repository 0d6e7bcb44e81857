/*
 * Holds the one contact_details row of a contact, keyed like the address by contact_id, with
 * title, location, department, website and two name fields, all stored as text. saveContact writes
 * it under the owning contact's id, so contactId here is only filled on read. Nothing is
 * validated, and every field may be null.
 */
package org.belrito.iris.datamodel.db;

/**
 * The work details and phonetic names of a contact.
 */
public class ContactDetails {

    private String contactId;
    private String title;
    private String location;
    private String department;
    private String website;
    /**
     * Stored in hiragana_first_name and hiragana_last_name; searchContacts looks only at the
     * contacts table, so these names are not searched.
     */
    private String hiraganaFirstName;
    private String hiraganaLastName;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getHiraganaFirstName() {
        return hiraganaFirstName;
    }

    public void setHiraganaFirstName(String hiraganaFirstName) {
        this.hiraganaFirstName = hiraganaFirstName;
    }

    public String getHiraganaLastName() {
        return hiraganaLastName;
    }

    public void setHiraganaLastName(String hiraganaLastName) {
        this.hiraganaLastName = hiraganaLastName;
    }
}
