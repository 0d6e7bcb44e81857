/*
 * Shows a conversation's messages as plain text lines. getSelectedMessage wraps the windowId
 * argument in a MessageBean, and onCreateView reads the id from it. A background thread then loads
 * the window's messages from the database and names each sender. It sets a new adapter on the main
 * thread, so the list is empty until then.
 */
package org.belrito.iris.dialer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrito.tconnect.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;

/**
 * A conversation: its messages from the database, oldest first, each as its sender's name and its
 * text, the user's own as "You". The argument "windowId" names the conversation.
 */
public class MessageDetailsFragment extends BaseFragment {

    public static final String TAG = "MessageDetailsFragment";

    /** The conversation shown, as a message of its window. */
    public MessageBean getSelectedMessage() {
        // A new bean carrying only the window id is built on each call; the id is null when there
        // are no arguments.
        MessageBean selected = new MessageBean();
        selected.setWindowId(getArguments() == null ? null : getArguments().getString("windowId"));
        return selected;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        ListView list = new ListView(context);
        list.setId(R.id.conversation_messages);
        String windowId = getSelectedMessage().getWindowId();
        // Resolved before the thread starts, while onCreateView runs and the fragment is attached.
        String you = getString(R.string.message_you);
        // the database is read off the main thread
        new Thread(() -> {
            List<String> lines = new ArrayList<>();
            for (MessageBean message : ((IrisApp) getAppContext()).getDatabaseManager().getMessages(windowId)) {
                Contact contact = ContactsManager.getInstance().getCachedContact(message.getFrom());
                // Naming order: the user's own messages show as "You", others as the cached
                // contact's display name, else as the raw sender id.
                String name = message.isSender() ? you : contact != null ? contact.getDisplayName() : message.getFrom();
                lines.add(name + ": " + message.getBody());
            }
            // The lines reach the list only through this new adapter, set on the main thread.
            runOnUiThread(() -> list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, lines)));
        }).start();
        return list;
    }
}
