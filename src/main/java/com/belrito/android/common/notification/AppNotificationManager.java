/*
 * Fans each voice-mail and missed-call event out to every registered listener, in the order they
 * were added.
 */
package com.belrito.android.common.notification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of the calling module's voice-mail and missed-call notifications and tells
 * them what the app learns: from a push, the voicemail screen and the call history.
 */
public class AppNotificationManager {

    /**
     * Copy-on-write, so PushReceiver's background threads can notify while screens add or remove
     * listeners; each loop walks a snapshot, so a listener removed mid-loop may still get that
     * call.
     */
    private final List<AppNotificationListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(AppNotificationListener listener) {
        // Adding the same listener twice makes it hear each event twice.
        listeners.add(listener);
    }

    public void removeListener(AppNotificationListener listener) {
        listeners.remove(listener);
    }

    public void notifyVoiceMailArrived(int count) {
        for (AppNotificationListener listener : listeners) {
            listener.onVoiceMailArrived(count);
        }
    }

    public void notifyVoiceMailRead() {
        for (AppNotificationListener listener : listeners) {
            listener.onVoiceMailRead();
        }
    }

    public void notifyMissedCallArrived() {
        for (AppNotificationListener listener : listeners) {
            listener.onMissedCallArrived();
        }
    }

    public void notifyMissedCallRead() {
        for (AppNotificationListener listener : listeners) {
            listener.onMissedCallRead();
        }
    }
}
