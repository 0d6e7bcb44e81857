/*
 * Callbacks that AppNotificationManager relays; they can arrive off the main thread, since
 * PushReceiver notifies from new threads.
 */
package com.belrito.android.common.notification;

/**
 * Told of the voice-mail and missed-call notifications of the calling module.
 */
public interface AppNotificationListener {

    void onVoiceMailArrived(int count);

    void onVoiceMailRead();

    void onMissedCallArrived();

    void onMissedCallRead();
}
