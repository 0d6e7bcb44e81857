/*
 * Adds the users list to the status of UMSResponse, so isErrorResponse works here too.
 */
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.List;

/**
 * UMS's answer to a presence fetch: {"status":"ok","users":[presence, ...]}.
 */
public class PresenceInfoResponse extends UMSResponse {

    /** Gson fills it with an ArrayList. */
    private List<PresenceBean> users;

    /**
     * Null when the answer has no "users".
     */
    public List<PresenceBean> getUsers() {
        return users;
    }
}
