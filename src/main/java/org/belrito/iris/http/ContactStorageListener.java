/*
 * Callback that reports the status code of a contact storage upload.
 */
package org.belrito.iris.http;

/**
 * Result of a contact storage upload: 200 when UMS accepted it, 300 when it failed.
 */
public interface ContactStorageListener {

    void onResult(int code);
}
