// Stand-in for the maker's XSI client SDK: what a conference call dials (number, type, bridge, room, pin).
package com.belrito.android.xsilibrary.conference;

public class ConferenceData {
    private String number;
    private String type;
    private String bridgeId;
    private String roomId;
    private String pin;

    public void setNumber(String number) {
        this.number = number;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getType() {
        return type;
    }

    public String getDialNumber() {
        return number;
    }
}
