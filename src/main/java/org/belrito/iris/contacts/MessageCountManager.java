/*
 * Serves the conversation list, its counts and its status changes from the app's DatabaseManager,
 * which is reached through the application object on every call. Status and deletion changes are
 * written to the database first; UMS is then told through ConfigManager. Rows are ordered by
 * whether CallRoomManager reports the other side's room as joined. Database observers are
 * registered and removed by key.
 */
package org.belrito.iris.contacts;

import android.database.ContentObserver;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.util.AppUtils;

/**
 * The user's conversations as the database keeps them: the conversation rows, message and unread
 * counts, read status and deletion (which UMS is told of, so a later fetch of the history keeps
 * them), and the fetch of the history from UMS. Observers registered here are the database's: they
 * hear each change as a uri.
 */
public class MessageCountManager {

    private static final MessageCountManager INSTANCE = new MessageCountManager();

    public static MessageCountManager getInstance() {
        return INSTANCE;
    }

    /**
     * The application context must be the IrisApp, whose DatabaseManager holds the data; nothing
     * here caches it.
     */
    private static DatabaseManager database() {
        return ((IrisApp) AppUtils.getAppContext()).getDatabaseManager();
    }

    /**
     * Observers are kept by key, so the same key is used later to unregister.
     */
    public void registerObserver(String key, ContentObserver observer) {
        database().registerObserver(key, observer);
    }

    public void unregisterObserver(String key) {
        database().unregisterObserver(key);
    }

    /**
     * One row per conversation, its latest message: first the conversations whose room (the room of
     * the other side) the user has joined, with view type 2, then the others, with view type 1;
     * each part the most recent first.
     */
    public List<MessageBean> getConversations() {
        // rows collects the joined conversations and others the rest; both keep the order in which
        // the database returns them.
        List<MessageBean> rows = new ArrayList<>();
        List<MessageBean> others = new ArrayList<>();
        for (MessageBean message : database().getConversations()) {
            // The other side is the recipient when the user sent the latest message, else its
            // sender; for a message the user sent to a contact, getTo() names the room.
            String roomId = AppUtils.getRoomId(null, message.isSender() ? message.getTo() : message.getFrom());
            boolean joined = CallRoomManager.getInstance().isRoomJoined(roomId);
            // The view type is written on the bean itself, so the adapter can tell the two groups
            // apart.
            message.setMessageViewType(joined ? 2 : 1);
            (joined ? rows : others).add(message);
        }
        // The joined part comes first, with the others appended after it in their original order.
        rows.addAll(others);
        return rows;
    }

    /** Fetches the history from UMS again; the observers hear when it is stored. */
    public void refreshConversations() {
        ConfigManager.getInstance().refresh();
    }

    public int getMessageCount(String windowId) {
        // false counts every message of the window; getUnreadCount passes true to count only the
        // unread ones.
        return database().countMessages(windowId, false);
    }

    public int getUnreadCount(String windowId) {
        return database().countMessages(windowId, true);
    }

    /** The number the unread badge shows: the conversations with unread messages. */
    public int getUnreadBadgeCount() {
        return database().countUnreadConversations();
    }

    /** The unread messages of all conversations. */
    public int getTotalUnreadCount() {
        // A null window asks the database to count across all conversations.
        return database().countMessages(null, true);
    }

    /** Sets the status of the conversation's messages (2 read, which UMS is told of). */
    public void setConversationStatus(String windowId, int status) {
        database().setMessageStatus(windowId, status);
        // Only status 2 (read) reaches UMS; other statuses stay local.
        if (status == 2) {
            ConfigManager.getInstance().markMessagesRead(windowId);
        }
    }

    /** Sets the status of all messages (2 read, which UMS is told of). */
    public void setAllConversationsStatus(int status) {
        // null stands for every conversation, both in the database and in the call to UMS when the
        // status is 2.
        setConversationStatus(null, status);
    }

    /** Deletes the conversation here and on UMS; false when it had no messages. */
    public boolean deleteConversation(String windowId) {
        // UMS is told only when messages were removed here, so an empty conversation causes no
        // server call.
        boolean deleted = database().deleteMessages(windowId);
        if (deleted) {
            ConfigManager.getInstance().deleteConversation(windowId);
        }
        return deleted;
    }

    /** No message is unread any more: the unread badges count again. */
    public void onAllMessagesRead() {
        ((IrisApp) AppUtils.getAppContext()).refreshUnreadBadge();
    }
}
