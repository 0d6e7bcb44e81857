/*
 * Collects in-app notifications in a single shared list, added to under the instance's lock.
 */
package org.belrito.iris.contacts;

import org.belrito.iris.datamodel.SystemNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the in-app notifications that the user has not seen yet.
 */
public class NotificationCounter {

    private static final NotificationCounter INSTANCE = new NotificationCounter();

    /**
     * Guarded by the instance lock, which addNotification holds.
     */
    private final List<SystemNotification> notifications = new ArrayList<>();

    public static NotificationCounter getInstance() {
        return INSTANCE;
    }

    /**
     * synchronized so that adds from several threads don't interleave on the ArrayList.
     */
    public synchronized void addNotification(SystemNotification notification) {
        notifications.add(notification);
    }
}
