/*
 * Records usage analytics as log lines through a shared singleton. Screen, action and event calls
 * each write one line. The inner Events object builds conversation event text and sends it through
 * the outer trackEvent, so those messages follow the same null rule as any other event.
 */
package org.belrito.iris.analytics;

import com.belrito.android.logging.Logger;

/**
 * Usage analytics, kept in the app's log; no outside service.
 */
public class Analytics {

    private static final String TAG = "Analytics";
    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static final Analytics INSTANCE = new Analytics();

    /**
     * Written only by startSession; the value appears in the log line and nowhere else.
     */
    private long sessionStart;

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public synchronized void startSession() {
        sessionStart = System.currentTimeMillis();
        Logger.info(TAG, "Session started at " + sessionStart);
    }

    // Screens and events

    public void trackScreen(String screen) {
        Logger.info(TAG, "Screen " + screen);
    }

    /** Logs an action the user took, with its label. */
    public void trackAction(String action, String label) {
        // A null label is left out. For example, trackAction("call", null) logs "Action call", and
        // trackAction("call", "fav") logs "Action call (fav)".
        Logger.info(TAG, "Action " + action + (label == null ? "" : " (" + label + ")"));
    }

    /** Logs the event; null is none. */
    public void trackEvent(String event) {
        // Because of this check, Events calls always log, since the text they build is never null.
        if (event != null) {
            Logger.info(TAG, "Event " + event);
        }
    }

    // Conversations screen: conversation events

    private final Events events = new Events();

    /**
     * Always the same Events object, created together with the singleton.
     */
    public Events getEvents() {
        return events;
    }

    /** The conversation events, logged as the other events. */
    public class Events {

        /** A conversation of the type, with its number of messages. */
        public void logConversationEvent(String type, int messageCount) {
            trackEvent("Conversation " + type + ", " + messageCount + " messages");
        }

        /** Messages marked read: of a "conversation" or "all", with the number that were unread. */
        public void logMarkReadEvent(String scope, int unreadCount) {
            // For example, logMarkReadEvent("all", 3) logs "Event Mark read all, 3 messages".
            trackEvent("Mark read " + scope + ", " + unreadCount + " messages");
        }
    }
}
