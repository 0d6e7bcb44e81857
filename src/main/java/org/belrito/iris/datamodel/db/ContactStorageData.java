/*
 * Bundles the three lists parsed from contact storage XML so they travel together; FavoriteBean
 * comes from an outside library, and DatabaseManager.insertFavorites stores its id and position.
 * Nothing here copies or checks the lists, so callers check each one for null before use.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.FavoriteBean;

import java.util.List;

/**
 * The contacts, groups and favourites parsed from the contact storage XML; each list may be null.
 */
public class ContactStorageData {

    private List<Contact> contacts;
    private List<ContactGroup> groups;
    private List<FavoriteBean> favorites;

    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public List<ContactGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<ContactGroup> groups) {
        this.groups = groups;
    }

    public List<FavoriteBean> getFavorites() {
        return favorites;
    }

    public void setFavorites(List<FavoriteBean> favorites) {
        this.favorites = favorites;
    }
}
