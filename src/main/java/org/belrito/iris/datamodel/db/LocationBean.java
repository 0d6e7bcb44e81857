/*
 * Carries one recent location: its id, its text and optional zone data. The fields are set and
 * read through plain accessors that neither check nor convert any value.
 */
package org.belrito.iris.datamodel.db;

/**
 * A location the user chose, kept in the recent-locations list. Two beans are equal only when
 * they are the same object.
 */
public class LocationBean {

    /** 0 until the bean is saved. */
    private int id;
    /**
     * Stored as given; the setter also accepts null.
     */
    private String text;
    /** The offset from UTC in milliseconds, or null when the location has none. */
    private Integer offset;
    /** The time-zone ID, such as "Europe/Paris", or null. */
    private String timeZone;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the boxed value, so a caller must check for null before unboxing it into an int.
     */
    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
