/*
 * Carries a presence between UMS and the screens. The no-argument constructor serves
 * deserialization, and the one-argument constructor builds a label that only has a show value.
 * getOffsetString turns a millisecond UTC offset into the "+hh:mm" form, which PresenceLocation
 * uses for the device's zone and which LocationTextRequest bodies share. PresenceLocation's
 * address constructor and matchesAddress both go through addressText, so a location built from an
 * address matches that address again.
 */
package com.belrito.android.umslibrary.model;

import android.location.Address;

import java.util.Locale;
import java.util.TimeZone;

/**
 * A user's presence as UMS keeps it: the show value, its priority, when it ends, the free-text
 * status and the location. Sent as the body of a presence request and read from presence answers.
 */
public class PresenceBean {

    /**
     * Has no setter, so other code only reads it.
     */
    private String jid;
    /** An internal show value from UMS, or a display text that the screens set before sending. */
    private String show;
    /**
     * Zero unless the source data sets it.
     */
    private int priority;
    /** When the presence ends, as UMS sends it (UTC, ISO 8601); null when it does not. */
    private String expTime;
    /** The free-text status. */
    private String status;
    private PresenceLocation location;

    public PresenceBean() {
    }

    /** A presence that only has a show value, such as a status label that the screens show. */
    public PresenceBean(String show) {
        this.show = show;
    }

    public String getJid() {
        return jid;
    }

    public String getShow() {
        return show;
    }

    /** The show value that the status texts are read from; the same field as getShow. */
    public String getShowValue() {
        // Same value as getShow; callers may use either.
        return show;
    }

    public int getPriority() {
        return priority;
    }

    public String getExpTime() {
        return expTime;
    }

    public String getStatus() {
        return status;
    }

    public PresenceLocation getLocation() {
        return location;
    }

    public void setLocation(PresenceLocation location) {
        this.location = location;
    }

    /**
     * The time-zone string UMS keeps with a location, such as "+05:30" or "-08:00", for an offset
     * from UTC in milliseconds; null for null.
     */
    public static String getOffsetString(Integer offset) {
        if (offset == null) {
            return null;
        }
        // Whole minutes of the absolute offset; leftover seconds are dropped.
        int minutes = Math.abs(offset) / 60000;
        // Example: 19800000 ms is 330 minutes, giving "+05:30"; -28800000 ms is 480 minutes,
        // giving "-08:00"; zero gives "+00:00".
        return String.format(Locale.US, "%s%02d:%02d", offset < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }

    /**
     * Where the user is: a text and the time-zone string of getOffsetString.
     */
    public static class PresenceLocation {

        private String text;
        private String timeZone;

        public PresenceLocation() {
        }

        /** The address's "locality, country", in the device's current time zone. */
        public PresenceLocation(Address address) {
            text = addressText(address);
            // The default zone's offset right now, daylight saving included, so a location saved
            // in summer carries the summer offset.
            timeZone = getOffsetString(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
        }

        private static String addressText(Address address) {
            // For locality "Paris" and country "France" the text is "Paris, France".
            return address.getLocality() + ", " + address.getCountryName();
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getTimeZone() {
            return timeZone;
        }

        public void setTimeZone(String timeZone) {
            this.timeZone = timeZone;
        }

        /** Whether this is the place of the address: the same text, ignoring case. */
        public boolean matchesAddress(Address address) {
            // Compares only the text, so the time zone plays no part; a null address never
            // matches.
            return address != null && addressText(address).equalsIgnoreCase(text);
        }

        @Override
        public String toString() {
            // The text alone, for display; null when no text is set.
            return text;
        }
    }

    /** The kinds of presence the screens show. */
    public enum PresenceType {
        PRESENCE_ONLINE,
        PRESENCE_AWAY,
        PRESENCE_BUSY,
        PRESENCE_CALL,
        PRESENCE_MEETING,
        PRESENCE_DND,
        PRESENCE_PENDING,
        PRESENCE_UNAVAILABLE,
        PRESENCE_OFFLINE,
        PRESENCE_VACATION,
        PRESENCE_TRAINING,
        PRESENCE_TEMP_OUT,
        PRESENCE_OUT_OF_OFFICE,
        PRESENCE_LUNCH,
        PRESENCE_GONE_FOR_DAY,
        PRESENCE_BUSINESS_TRIP
    }
}
