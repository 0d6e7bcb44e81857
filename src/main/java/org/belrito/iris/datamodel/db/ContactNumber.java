/*
 * Holds one row of contact_numbers: an address or number with a nullable integer type, pins, a
 * status, a default flag and a label. getTypeName turns the type into the name written to contact
 * storage XML. isConference picks out types 3 and 6, for which getBridgeId and getRoomId return
 * the address and the pin. The type is an Integer, so a NULL column read by readParts stays null,
 * and every method here accepts that.
 */
package org.belrito.iris.datamodel.db;

/**
 * A number or address of a contact. Type codes: 0 home_phone, 1 jid, 2 work_phone, 3 and 6
 * conference_number, 4 extension_number, 5 bw_userid, 7 sip, 8 mobile_phone, 9 pager, -1 unknown.
 */
public class ContactNumber {

    private String contactId;
    private String address;
    /**
     * Boxed, so null means no type was stored, which is different from 0, home_phone.
     */
    private Integer type;
    private String pin;
    private String secondPin;
    private int status;
    /**
     * Saved as 1 or 0 in is_default and read back as non-zero.
     */
    private boolean isDefault;
    private String label;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /** The contact storage XML name of the type, or null for a type that is not written. */
    public String getTypeName() {
        if (type == null) {
            return null;
        }
        // Example: 3 and 6 both give conference_number, so the name alone cannot tell them apart;
        // -1, 10 or any other unlisted value gives null.
        switch (type) {
            case 0:
                return "home_phone";
            case 1:
                return "jid";
            case 2:
                return "work_phone";
            case 3:
            case 6:
                return "conference_number";
            case 4:
                return "extension_number";
            case 5:
                return "bw_userid";
            case 7:
                return "sip";
            case 8:
                return "mobile_phone";
            case 9:
                return "pager";
            default:
                return null;
        }
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getSecondPin() {
        return secondPin;
    }

    public void setSecondPin(String secondPin) {
        this.secondPin = secondPin;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    // Conversations screen: the room of a conference number (types 3 and 6)

    /** The bridge of a conference number: the number dialled; null for other numbers. */
    public String getBridgeId() {
        return isConference() ? address : null;
    }

    /** The room on the bridge: the conference pin; null for other numbers. */
    public String getRoomId() {
        return isConference() ? pin : null;
    }

    private boolean isConference() {
        // The null check comes first because comparing a null Integer with 3 would unbox it and
        // throw a NullPointerException.
        return type != null && (type == 3 || type == 6);
    }
}
