// Stand-in for the maker's XSI client SDK: the server answered with an HTTP error status.
package com.belrito.android.xsilibrary.exception;

public class HttpXsiException extends XsiException {
    private final int statusCode;

    public HttpXsiException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
