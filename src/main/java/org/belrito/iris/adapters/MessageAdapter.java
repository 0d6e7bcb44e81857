/*
 * Shows one conversation per row from a list the caller owns, and keeps a separate copy of every
 * row for the search filter to draw from. Binding fills in the name from cached contacts, the
 * body, the unread count looked up by window id, the selection colour and the swipe buttons. Each
 * button is tagged with its message for the shared click listener. The filter refills the shown
 * list in place, so the selection state and section headers, which hold that same list, see its
 * result.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.tconnect.R;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ColorUtils;

/**
 * The conversation list: one row per conversation (its latest message) with the contact's name,
 * the message and the unread count, and under the row its swipe buttons (call or call room, join or
 * leave the room, profile, more, delete). The buttons and the unread count go to the screen's click
 * listener with the row's message as their tag. The placeholder row (message id "1000") is an empty
 * filler. The filter keeps the rows whose contact name or id holds the text.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.RowHolder> implements Filterable {

    /**
     * A row whose message id equals this is drawn invisible and is dropped by any non-empty
     * search.
     */
    private static final String FILLER_ID = "1000";
    /**
     * Every view id here gets the message as its tag and gets the click listener on each bind, the
     * unread count included.
     */
    private static final int[] BUTTONS = {R.id.swipeCall, R.id.joinRoom, R.id.leaveRoom, R.id.swipeProfile,
            R.id.swipeMore, R.id.swipeDelete, R.id.unreadcount};

    private final Context context;
    /** The rows shown; the list handed in, which the section headers read too. */
    private final List<MessageBean> rows;
    /** All rows, which the filter picks from. */
    private final List<MessageBean> all = new ArrayList<>();
    private final View.OnClickListener listener;
    private final SelectionState selectionState;
    /**
     * The map is replaced whole rather than changed, and it is volatile, so a new map set on any
     * thread is seen by the next bind.
     */
    private volatile Map<String, Integer> unreadCounts = new HashMap<>();
    private boolean swipeEnabled;

    /** Which row is selected: the first whose message is. */
    public static class SelectionState {

        private final List<MessageBean> rows;

        SelectionState(List<MessageBean> rows) {
            this.rows = rows;
        }

        /** The selected row, -1 for none. */
        public int getSelectedPosition() {
            // Scans from the top, so when several messages are selected the first one wins.
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).isSelected()) {
                    return i;
                }
            }
            return -1;
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {

        final SwipeLayout swipe;
        final TextView name;
        final TextView body;
        final TextView unread;
        final Button call;
        final View joinRoom;
        final View leaveRoom;

        RowHolder(View row) {
            super(row);
            swipe = (SwipeLayout) row;
            name = row.findViewById(R.id.message_name);
            body = row.findViewById(R.id.message_body);
            unread = row.findViewById(R.id.unreadcount);
            call = row.findViewById(R.id.swipeCall);
            joinRoom = row.findViewById(R.id.joinRoom);
            leaveRoom = row.findViewById(R.id.leaveRoom);
        }
    }

    /** mode 0: the conversation list, the one mode there is. */
    public MessageAdapter(Context context, int mode, List<MessageBean> messages, View.OnClickListener listener) {
        this.context = context;
        // Kept as the same list, not copied, so the caller's list changes with every filter, set
        // or remove.
        this.rows = messages;
        this.listener = listener;
        // The filter's source starts as a separate copy of the messages.
        all.addAll(messages);
        selectionState = new SelectionState(rows);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public SelectionState getSelectionState() {
        return selectionState;
    }

    /** The section headers follow the rows shown. */
    public void setSecondaryAdapter(SecondaryAdapter secondaryAdapter) {
        secondaryAdapter.setRows(rows);
    }

    /** The row's message, null past the last row. */
    public MessageBean getMessage(int position) {
        return position >= 0 && position < rows.size() ? rows.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public void clear() {
        rows.clear();
        all.clear();
    }

    public void setMessages(List<MessageBean> messages) {
        // Clears first so that both lists hold just the new messages; no change notice is sent
        // here.
        clear();
        rows.addAll(messages);
        all.addAll(messages);
    }

    public void removeMessage(MessageBean message) {
        // Dropped from the filter's source even when the current search hides it, so it cannot
        // come back with the next filter.
        all.remove(message);
        int position = rows.indexOf(message);
        if (position >= 0) {
            rows.remove(position);
            notifyItemRemoved(position);
        }
    }

    public MessageBean findByWindowId(String windowId) {
        for (MessageBean message : rows) {
            // Matches without regard to case. A null windowId argument throws here, while a row
            // with no window id simply doesn't match.
            if (windowId.equalsIgnoreCase(message.getWindowId())) {
                return message;
            }
        }
        return null;
    }

    public void clearUnreadCounts() {
        // A fresh empty map, so every row binds with its unread badge hidden.
        unreadCounts = new HashMap<>();
    }

    /** The unread messages by window id. */
    public void setUnreadCounts(Map<String, Integer> unreadCounts) {
        this.unreadCounts = unreadCounts;
    }

    /** Opens the first row's swipe buttons, to show the user that rows swipe. */
    public void showSwipeHint(RecyclerView recyclerView) {
        // Child 0 is the top row currently laid out, which after scrolling need not be position 0.
        View first = recyclerView.getChildAt(0);
        if (first instanceof SwipeLayout) {
            ((SwipeLayout) first).open(true);
        }
    }

    public void hideSwipeHint(RecyclerView recyclerView) {
        View first = recyclerView.getChildAt(0);
        if (first instanceof SwipeLayout) {
            ((SwipeLayout) first).close(true);
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.message_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        MessageBean message = rows.get(position);
        boolean filler = FILLER_ID.equals(message.getMsgId());
        // INVISIBLE, not GONE, so the filler still takes up a row's space.
        holder.itemView.setVisibility(filler ? View.INVISIBLE : View.VISIBLE);
        if (filler) {
            // Returning early leaves the filler's texts and buttons as the recycled holder last
            // had them; the hidden view doesn't show them.
            return;
        }
        holder.name.setText(name(message));
        holder.body.setText(message.getBody());
        // Example: a count of 3 shows "3"; a count of 0 sets "0" but hides the badge; no entry
        // clears the text and hides the badge.
        Integer unread = unreadCounts.get(message.getWindowId());
        holder.unread.setText(unread == null ? "" : String.valueOf(unread));
        holder.unread.setVisibility(unread == null || unread == 0 ? View.GONE : View.VISIBLE);
        holder.swipe.getSurfaceView().setBackgroundColor(ColorUtils.getColor(context,
                message.isSelected() ? R.color.SelectedRow : R.color.ContentBackground));
        holder.swipe.setSwipeEnabled(swipeEnabled);

        // a room row calls (or joins) the room; rooms are joined and left where the configuration offers them
        boolean joined = message.getMessageViewType() == 2;
        // A joined row or a group chat gets a room label, which offers to join in join mode and
        // otherwise to call the room.
        if (joined || "groupchat".equalsIgnoreCase(message.getType())) {
            holder.call.setText(Html.fromHtml(context.getString(AppUtils.isJoinRoomMode() ? R.string.btn_join_room
                    : R.string.call_room_swipe_btn)));
        } else {
            holder.call.setText(R.string.call);
        }
        ConfigDetailsBean config = ConfigManager.getInstance().getConfigDetails();
        // With no configuration there are no rooms, so the join button stays hidden.
        boolean rooms = config != null && config.isMyRoomEnabled();
        holder.joinRoom.setVisibility(rooms && !joined ? View.VISIBLE : View.GONE);
        holder.leaveRoom.setVisibility(joined ? View.VISIBLE : View.GONE);
        for (int id : BUTTONS) {
            // Looked up on each bind; every id in the list must exist in the row layout, or the
            // setTag call throws.
            View button = holder.itemView.findViewById(id);
            button.setTag(message);
            button.setOnClickListener(listener);
        }
    }

    /** The other side of the conversation: a group chat's sender or recipient, else the contact. */
    private static String contactKey(MessageBean message) {
        if ("groupchat".equalsIgnoreCase(message.getType())) {
            // In a group chat the other side is the recipient when this user sent the message, and
            // the sender otherwise.
            return message.isSender() ? message.getTo() : message.getFrom();
        }
        return message.getContactId();
    }

    /** The name of the contact as the contact lookups have cached it, else its id. */
    private static String name(MessageBean message) {
        String key = contactKey(message);
        Contact contact = ContactsManager.getInstance().getCachedContact(key);
        String name = contact == null ? null : AppUtils.getContactDisplayName(contact);
        // String.valueOf turns a null key into the text "null", so the name is never null.
        return name != null ? name : String.valueOf(key);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                // A null or all-space query becomes empty. Trimming and Locale.ROOT lowering make
                // the match ignore surrounding spaces and case, whatever the device locale.
                String query = text == null ? "" : text.toString().trim().toLowerCase(Locale.ROOT);
                List<MessageBean> kept = new ArrayList<>();
                // Filtering runs on a worker thread, so it walks a snapshot of the source rather
                // than the live list.
                for (MessageBean message : new ArrayList<>(all)) {
                    boolean filler = FILLER_ID.equals(message.getMsgId());
                    // An empty query keeps every row, fillers too. Otherwise fillers go, and a row
                    // stays when its shown name or its key contains the query; for example, "ann"
                    // keeps a row named "Anna".
                    if (query.isEmpty() || !filler && (name(message).toLowerCase(Locale.ROOT).contains(query)
                            || String.valueOf(contactKey(message)).toLowerCase(Locale.ROOT).contains(query))) {
                        kept.add(message);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = kept;
                results.count = kept.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                // Runs on the main thread and refills the shown list in place, keeping the same
                // object that the selection state and headers hold.
                rows.clear();
                rows.addAll((List<MessageBean>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}
