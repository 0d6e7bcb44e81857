// Stand-in for the maker's XSI client SDK: the base of the XSI request errors (checked).
package com.belrito.android.xsilibrary.exception;

public class XsiException extends Exception {
    public XsiException(String message) {
        super(message);
    }
}
