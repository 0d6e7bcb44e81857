/*
 * Carries one row of a contact's profile list. The type, contact, title and value are fixed at
 * construction; presence and the favourite flag can change later while the row is shown.
 */
package org.belrito.iris.datamodel;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.xsilibrary.directory.ContactInfo;

/**
 * One row of a contact's profile: the header (type 0), a detail row (type 3) or the shortcut bar
 * (type 4). A detail row has a title (a string resource id) and a value, such as a number.
 */
public class ProfileItemBean {

    private final int type;
    private final ContactInfo contact;
    /**
     * A string resource ID, not text; header and shortcut-bar rows may not use it.
     */
    private final int title;
    private final String value;
    /**
     * Set after construction, once the presence is known.
     */
    private PresenceBean presence;
    /**
     * Starts false until setFavorite is called.
     */
    private boolean favorite;

    public ProfileItemBean(int type, ContactInfo contact, int title, String value) {
        this.type = type;
        this.contact = contact;
        this.title = title;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public ContactInfo getContact() {
        return contact;
    }

    public int getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    /** The contact's presence, null until it is known. */
    public PresenceBean getPresence() {
        return presence;
    }

    public void setPresence(PresenceBean presence) {
        this.presence = presence;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
