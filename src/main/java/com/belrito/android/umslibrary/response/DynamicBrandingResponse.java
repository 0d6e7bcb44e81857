/*
 * Holds a branding and converts it to and from JSON with Gson, so it can be kept as a string and
 * compared with a later one.
 */
package com.belrito.android.umslibrary.response;

import com.google.gson.Gson;

/**
 * A reseller's branding from UMS: its version and the XSI server the reseller's users sign in to.
 */
public class DynamicBrandingResponse {

    private int version;
    private String xsiEndpointUrl;
    private String xsiActionsPath;

    public boolean isNewVersion(DynamicBrandingResponse previous) {
        // Strictly greater, so an equal version is not new; previous must not be null.
        return version > previous.version;
    }

    public String getXsiEndpointUrl() {
        return xsiEndpointUrl;
    }

    public String getXsiActionsPath() {
        return xsiActionsPath;
    }

    /** The branding as JSON, which {@link #fromString} reads back. */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public static DynamicBrandingResponse fromString(String json) {
        // Malformed JSON makes Gson throw JsonSyntaxException.
        return new Gson().fromJson(json, DynamicBrandingResponse.class);
    }
}
