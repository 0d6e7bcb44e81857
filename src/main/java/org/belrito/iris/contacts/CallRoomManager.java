/*
 * Keeps track of which rooms the user has joined and the window id of a room conversation waiting
 * to be selected. Rooms are stored in a synchronized set, so callers on any thread can join and
 * leave. Joins and leaves that actually change the set notify observers. The window id is a simple
 * hand-off: one side sets it, and the conversation list reads it when it next loads.
 */
package org.belrito.iris.contacts;

import android.content.Context;
import android.net.Uri;

import com.belrito.tconnect.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.AppUtils;

/**
 * The chat and call rooms that the user has joined, kept in the app, and the conversation of a
 * room being joined that the conversation list selects once it shows it. Each change is passed to
 * the database's observers as the "mucroomlistupdate" change, so the screens that list rooms
 * reload.
 */
public class CallRoomManager {

    private static final CallRoomManager INSTANCE = new CallRoomManager();

    /**
     * A synchronized set because joins and leaves may come from several threads.
     */
    private final Set<String> joinedRooms = Collections.synchronizedSet(new HashSet<>());
    /**
     * volatile so that a value set on one thread is seen by the thread that loads the
     * conversations.
     */
    private volatile String pendingRoomWindowId;

    public static CallRoomManager getInstance() {
        return INSTANCE;
    }

    public boolean isRoomJoined(String roomId) {
        // A null id is never joined. The check also avoids passing null to the set.
        return roomId != null && joinedRooms.contains(roomId);
    }

    public void joinRoom(String roomId) {
        // Adding a room that is already joined returns false, so a duplicate join notifies no one.
        if (roomId != null && joinedRooms.add(roomId)) {
            notifyRoomsChanged();
        }
    }

    /** Leaves the room; a silent leave tells no observer. */
    public void leaveRoom(String roomId, boolean silent) {
        // Observers are told only when the room was actually in the set and the leave is not
        // silent.
        if (roomId != null && joinedRooms.remove(roomId) && !silent) {
            notifyRoomsChanged();
        }
    }

    public void leaveAllRooms() {
        // Unlike the single-room calls, this notifies even when the set was already empty.
        joinedRooms.clear();
        notifyRoomsChanged();
    }

    /** The window id of the room conversation to select when the conversations next load, or null. */
    public String getPendingRoomWindowId() {
        return pendingRoomWindowId;
    }

    public void setPendingRoomWindowId(String windowId) {
        pendingRoomWindowId = windowId;
    }

    private static void notifyRoomsChanged() {
        // The cast requires the app context to be the IrisApp instance.
        Context context = AppUtils.getAppContext();
        ((IrisApp) context).getDatabaseManager().dispatchChange(false, Uri.parse(context.getString(R.string.mucroomlistupdate)));
    }
}
