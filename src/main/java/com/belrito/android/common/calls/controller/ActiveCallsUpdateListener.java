/*
 * CallController calls every registered listener after each call it places or ends.
 */
package com.belrito.android.common.calls.controller;

/**
 * Told when the list of calls that are up changes.
 */
public interface ActiveCallsUpdateListener {

    void onActiveCallsUpdated();
}
