// Stand-in for the maker's XSI client SDK: the server could not be reached (here: the server URL is not an http(s) URL).
package com.belrito.android.xsilibrary.exception;

public class NetworkProblemException extends XsiException {
    public NetworkProblemException(String message) {
        super(message);
    }
}
