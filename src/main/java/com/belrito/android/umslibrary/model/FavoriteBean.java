/*
 * A plain holder of a favourite's id and list position, both set through setters.
 */
package com.belrito.android.umslibrary.model;

/**
 * A favourite of the contact storage: a contact's private id and its place in the list.
 */
public class FavoriteBean {

    private String id;
    /**
     * Zero until set, as an int field defaults.
     */
    private int position;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
