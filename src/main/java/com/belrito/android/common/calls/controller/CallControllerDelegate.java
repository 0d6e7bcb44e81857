package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;

import java.util.List;

/**
 * What the calling module asks of the app.
 */
public interface CallControllerDelegate {

    /** The name shown for a call to this address. */
    String getDisplayName(String address);

    /** The calls that are up have changed. */
    void onCallsChanged(List<Call> calls);
}
