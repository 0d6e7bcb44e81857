// Stand-in for the maker's XSI client SDK: the server refused a request with an XSI error.
package com.belrito.android.xsilibrary.exception;

import com.belrito.android.xsilibrary.core.XsiError;

public class XsiRequestException extends XsiException {
    private final XsiError error;

    public XsiRequestException(XsiError error) {
        super(error.getMessage());
        this.error = error;
    }

    public XsiError getXsiError() {
        return error;
    }

    public XsiError getError() {
        return error;
    }
}
