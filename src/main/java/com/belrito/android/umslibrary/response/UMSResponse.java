/*
 * Only the status is read from the body; the message is not kept.
 */
package com.belrito.android.umslibrary.response;

/**
 * The JSON body UMS answers a write with: {"status":"ok"} or {"status":"error","message":"..."}.
 */
public class UMSResponse {

    private String status;

    /**
     * True when UMS reported an error in the body.
     */
    public boolean isErrorResponse() {
        // A missing status or "ok" both count as no error.
        return "error".equals(status);
    }
}
