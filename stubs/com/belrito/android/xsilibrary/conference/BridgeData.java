// Stand-in for the maker's XSI client SDK: the bridge and room a meet-me call uses.
package com.belrito.android.xsilibrary.conference;

public class BridgeData {
    private final Bridge bridge;
    private final String roomName;

    public BridgeData(Bridge bridge, String roomName) {
        this.bridge = bridge;
        this.roomName = roomName;
    }
}
