// Stand-in for the maker's XSI client SDK: an error the XSI server reports for a request.
package com.belrito.android.xsilibrary.core;

public class XsiError {
    private final int code;
    private final String message;

    public XsiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
