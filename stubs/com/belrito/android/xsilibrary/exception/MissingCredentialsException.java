// Stand-in for the maker's XSI client SDK: a request was made without user name or password.
package com.belrito.android.xsilibrary.exception;

public class MissingCredentialsException extends XsiException {
    public MissingCredentialsException(String message) {
        super(message);
    }
}
