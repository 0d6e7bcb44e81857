package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;

/**
 * Told of the calling module's call events.
 */
public interface CommunicationEventsListener {

    /** A call was placed or ended. */
    void onCallStateChanged(Call call);
}
