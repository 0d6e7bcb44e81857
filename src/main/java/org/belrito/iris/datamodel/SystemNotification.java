/*
 * Holds an id, a message text and a time, all fixed at construction; only the message can be read
 * back, through getMessage.
 */
package org.belrito.iris.datamodel;

/**
 * An in-app notice about something the app did or failed to do.
 */
public class SystemNotification {

    private final int id;
    private final String message;
    private final long time;

    public SystemNotification(int id, String message, long time) {
        this.id = id;
        this.message = message;
        this.time = time;
    }

    public String getMessage() {
        return message;
    }
}
