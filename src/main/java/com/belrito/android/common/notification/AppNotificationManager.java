package com.belrito.android.common.notification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of the calling module's voice-mail and missed-call notifications.
 */
public class AppNotificationManager {

    private final List<AppNotificationListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(AppNotificationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AppNotificationListener listener) {
        listeners.remove(listener);
    }
}
