// Stand-in for the maker's XSI client SDK (REST layer): receives the answer to an asynchronous
// request; code is 0 on success and non-zero on failure.
package com.belrito.rest;

import java.util.Map;

public interface IResultCallback {
    void onRequestFinished(int code, Variant data, int responseCode, Map<String, String> responseHeaders);
}
