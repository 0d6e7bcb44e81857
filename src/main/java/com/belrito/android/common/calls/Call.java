/*
 * Wraps an engine call with the name and room flag fixed when the controller placed it. The id,
 * hold state and video flag are read live from the engine call on each access, so getCallType
 * moves from 1 to 2 if the engine call turns to video.
 */
package com.belrito.android.common.calls;

import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.sip.SipEngine;

/**
 * A call of the device engine, with the name shown for it.
 */
public class Call implements ICallRequestMode {

    private final SipEngine.SipCall engineCall;
    private final String displayName;
    private final boolean roomCall;

    public Call(SipEngine.SipCall engineCall, String displayName, boolean roomCall) {
        this.engineCall = engineCall;
        this.displayName = displayName;
        this.roomCall = roomCall;
    }

    public String getId() {
        return engineCall.getId();
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isOnHold() {
        // Only the HELD state counts as on hold.
        return engineCall.getState() == SipEngine.State.HELD;
    }

    public boolean isVideo() {
        return engineCall.isVideo();
    }

    /** Whether the call goes to a UVS or meet-me room. */
    public boolean isRoomCall() {
        return roomCall;
    }

    @Override
    public int getCallType() {
        return isVideo() ? 2 : 1;
    }
}
