// Stand-in for the device's SIP / media engine under CallController: it registers an account
// (nothing connects anywhere) and keeps the calls placed through it, each with its state and the
// DTMF digits sent on it. get() gives the one engine of the process, reset() a new one.
package com.belrito.sip;

import java.util.ArrayList;
import java.util.List;

public class SipEngine {

    public enum State { CONNECTED, HELD, ENDED }

    public static class SipCall {
        private final String id;
        private final String address;
        private final boolean video;
        private State state = State.CONNECTED;
        private final StringBuilder dtmf = new StringBuilder();

        SipCall(String id, String address, boolean video) {
            this.id = id;
            this.address = address;
            this.video = video;
        }

        public String getId() {
            return id;
        }

        public String getAddress() {
            return address;
        }

        public boolean isVideo() {
            return video;
        }

        public State getState() {
            return state;
        }

        // the digits sent on the call, in order
        public String getDtmf() {
            return dtmf.toString();
        }
    }

    private static SipEngine instance;

    private final List<SipCall> calls = new ArrayList<>();
    private String registeredAccount;

    public static synchronized SipEngine get() {
        if (instance == null) {
            instance = new SipEngine();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = new SipEngine();
    }

    public synchronized void register(String userName, String domain) {
        registeredAccount = userName + "@" + domain;
    }

    public synchronized void unregister() {
        registeredAccount = null;
    }

    // "user@domain" while registered, else null
    public synchronized String getRegisteredAccount() {
        return registeredAccount;
    }

    public synchronized SipCall call(String address, boolean video) {
        SipCall call = new SipCall(String.valueOf(calls.size() + 1), address, video);
        calls.add(call);
        return call;
    }

    public synchronized void sendDtmf(String callId, char digit) {
        find(callId).dtmf.append(digit);
    }

    public synchronized void hangUp(String callId) {
        find(callId).state = State.ENDED;
    }

    // every call placed, ended ones included
    public synchronized List<SipCall> getCalls() {
        return new ArrayList<>(calls);
    }

    private SipCall find(String callId) {
        for (SipCall call : calls) {
            if (call.id.equals(callId)) {
                return call;
            }
        }
        throw new IllegalArgumentException("No call " + callId);
    }
}
