/*
 * Carries one contact between the contacts table and its callers, with the rows of three side
 * tables attached: the number list, at most one address and at most one details record.
 * DatabaseManager.saveContact writes all of them in one transaction keyed by the contact id, and
 * readContacts rebuilds them the same way, so the contact id must be set before saving. Every
 * field is a plain mutable value with no checks, and strings stay null until set.
 */
package org.belrito.iris.datamodel.db;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored contact: a row of the contacts table with its numbers, address and details.
 */
public class Contact {

    /**
     * Primary key of the contacts table, compared ignoring case; saveContact also keys the number,
     * address and details rows by it.
     */
    private String contactId;
    private String privateId;
    private String jid;
    private String userId;
    private String displayName;
    private String firstName;
    private String lastName;
    private String email;
    private String number;
    private String lastUpdated;
    private ContactAddress address;
    private ContactDetails details;
    /** Callers cast the list to ArrayList. */
    private List<ContactNumber> numbers = new ArrayList<>();

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getPrivateId() {
        return privateId;
    }

    public void setPrivateId(String privateId) {
        this.privateId = privateId;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    /** The key of the contact's picture, its vCard avatar, which the image cache keeps under the jid; null without one. */
    public String getImageUri() {
        // Same value as getJid, so this is null whenever the jid is unset, whatever picture
        // exists.
        return jid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /** The primary number. */
    public String getNumber() {
        // getContactByNumber matches this column exactly, while getContactByAnyNumber also
        // searches the number list.
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** Epoch milliseconds as a decimal string. */
    public String getLastUpdated() {
        // Kept and stored as text; nothing here parses it.
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public ContactAddress getAddress() {
        return address;
    }

    public void setAddress(ContactAddress address) {
        this.address = address;
    }

    public ContactDetails getDetails() {
        return details;
    }

    public void setDetails(ContactDetails details) {
        this.details = details;
    }

    public List<ContactNumber> getNumbers() {
        // Never null on a new contact or one read back by readParts; setNumbers can still make it
        // null, which saveContact treats as having no numbers.
        return numbers;
    }

    public void setNumbers(List<ContactNumber> numbers) {
        this.numbers = numbers;
    }
}
