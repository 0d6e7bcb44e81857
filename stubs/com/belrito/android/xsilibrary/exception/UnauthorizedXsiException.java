// Stand-in for the maker's XSI client SDK: the server refused the user name or password.
package com.belrito.android.xsilibrary.exception;

public class UnauthorizedXsiException extends XsiException {
    public UnauthorizedXsiException(String message) {
        super(message);
    }
}
