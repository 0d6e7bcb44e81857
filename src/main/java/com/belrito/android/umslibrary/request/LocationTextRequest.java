/*
 * Write-only request body: the caller sets both fields, and with no getters only whatever
 * serializes the object reads them.
 */
package com.belrito.android.umslibrary.request;

/**
 * The body of a request that sets a location the user typed or chose: its text and time-zone
 * string (see PresenceBean.getOffsetString).
 */
public class LocationTextRequest {

    private String text;
    private String timeZone;

    public void setText(String text) {
        this.text = text;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
