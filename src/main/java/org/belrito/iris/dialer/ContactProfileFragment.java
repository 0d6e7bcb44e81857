/*
 * Builds a contact's profile in two phases. A background thread resolves the contactId argument to
 * a ContactInfo and its favourite state. show then fills the shared items list with a header row,
 * a shortcut row, one row per non-empty field, the groups row and the favourite row, and asks UMS
 * for presence when the contact has a user id. onClick dispatches on the clicked view's id to
 * calls, rooms, e-mail, maps, chat, favourites and group editing. These handlers read the contact
 * field, so they rely on show having run first.
 */
package org.belrito.iris.dialer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.directory.ContactInfo;
import com.belrito.tconnect.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ProfileAdapter;
import org.belrito.iris.calling.CallingModuleManager;
import org.belrito.iris.contacts.CallManager;
import org.belrito.iris.contacts.CallRoomManager;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.PresenceManager;
import org.belrito.iris.contacts.UserProfileManager;
import org.belrito.iris.datamodel.ProfileItemBean;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactGroup;
import org.belrito.iris.http.ContactStorageListener;
import org.belrito.iris.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A contact's profile: the header, the shortcut bar and the contact's numbers, addresses, groups
 * and favourite state, in a list. The argument "contactId" names the contact by IM id, user id or
 * number. Calls, chat, e-mail, the address, rooms, the groups and the favourite are handled here.
 */
public class ContactProfileFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "ContactProfileFragment";

    /**
     * Rows of the adapter, shared with it by reference. Index 0 is the header row, which
     * fetchPresence updates in place and redraws with notifyItemChanged(0).
     */
    private final ArrayList<ProfileItemBean> items = new ArrayList<>();
    private ProfileAdapter adapter;
    /**
     * Set by show on the main thread and read by addRow and every click handler, which is why show
     * assigns it before adding any row.
     */
    private ContactInfo contact;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new ProfileAdapter(getActivity(), items, 3, this, null);
        list.setAdapter(adapter);
        // Without arguments contactId stays null and is passed on as it is to the lookups in
        // findContact.
        String contactId = getArguments() == null ? null : getArguments().getString("contactId");
        // the directory and the database are asked off the main thread
        new Thread(() -> {
            // Both the contact and its favourite state are read here, so show gets everything in
            // one call on the main thread. The favourite state is keyed by the contact's IM id.
            ContactInfo info = findContact(contactId);
            boolean favorite = ContactsManager.getInstance().isFavoriteContact(info.getImpId());
            runOnUiThread(() -> show(info, favorite));
        }).start();
        return list;
    }

    /**
     * The directory contact of the number or IM id, else the stored contact, else a contact of just
     * the id.
     */
    private static ContactInfo findContact(String contactId) {
        ContactsManager contacts = ContactsManager.getInstance();
        // A value that AppUtils.isPhoneNumber accepts is looked up by number through the user's
        // session; anything else, such as an IM id or a user id, is looked up through
        // ContactsManager.
        ContactInfo info = AppUtils.isPhoneNumber(contactId) ? UserProfileManager.getInstance().getContactInfoByNumber(contactId)
                : contacts.getContactInfoById(contactId);
        // Fallback order: a stored contact with that id, else a new contact made from the id
        // alone, so an id found in neither place still gets a profile.
        if (info == null) {
            Contact stored = contacts.getContactById(contactId);
            info = contacts.toContactInfo(stored != null ? stored : contacts.createContactForId(contactId));
        }
        return info;
    }

    private void show(ContactInfo info, boolean favorite) {
        contact = info;
        // Rows are rebuilt from scratch, so calling show again does not duplicate them.
        items.clear();
        // a directory user shows presence and the room actions; anyone else the limited profile
        adapter.setDisplayMode(TextUtils.isEmpty(info.getUserId()) ? 3 : 2);
        // The header goes in first, at index 0, where fetchPresence expects it; the shortcut bar
        // row follows.
        items.add(new ProfileItemBean(0, info, 0, null));
        items.add(new ProfileItemBean(4, info, 0, null));
        // A field becomes a row only when it is non-empty. For example, a contact with only a
        // mobile number and an e-mail address gets exactly two rows here, between the shortcut bar
        // and the groups row.
        addRow(R.string.profile_work_phone, info.getWorkPhone());
        addRow(R.string.profile_extension, info.getExtension());
        addRow(R.string.profile_mobile, info.getMobilePhone());
        addRow(R.string.profile_personal_phone, info.getPersonalPhone());
        addRow(R.string.pager_number, info.getPager());
        addRow(R.string.profile_dial_in, info.getConferenceNumber());
        addRow(R.string.profile_email, info.getEmail());
        addRow(R.string.profile_im, info.getImpId());
        addRow(R.string.profile_address, ContactsManager.getInstance().formatAddress(info));
        // The groups row is always added, with an empty value when the contact is in no group.
        // showGroups later finds this row by its R.string.groups title.
        items.add(new ProfileItemBean(3, info, R.string.groups, groupNames(info)));
        // the adapter titles this row by the favourite state
        ProfileItemBean favoriteRow = new ProfileItemBean(3, info, R.string.add_to_favorite, null);
        favoriteRow.setFavorite(favorite);
        items.add(favoriteRow);
        adapter.notifyDataSetChanged();
        // Presence is asked only for contacts with a user id, the same test that chose the display
        // mode above; the header row is already in items at this point.
        if (!TextUtils.isEmpty(info.getUserId())) {
            fetchPresence(info.getImpId());
        }
    }

    private void addRow(int title, String value) {
        if (!TextUtils.isEmpty(value)) {
            // The row takes the contact field rather than a parameter, so contact must be set
            // before addRow is called.
            items.add(new ProfileItemBean(3, contact, title, value));
        }
    }

    /**
     * Groups come from the stored contact matched by IM id, and a contact that is not stored gives
     * an empty string. For example, groups "Team" and "Sales" give "Team, Sales".
     */
    private static String groupNames(ContactInfo info) {
        Contact stored = ContactsManager.getInstance().getContactByJid(info.getImpId());
        List<String> names = new ArrayList<>();
        if (stored != null) {
            for (ContactGroup group : ContactsManager.getInstance().getGroupsForPrivateId(stored.getPrivateId())) {
                names.add(group.getDisplayName());
            }
        }
        return TextUtils.join(", ", names);
    }

    /** Shows the cached presence of the contact at once and the one UMS answers when it comes. */
    private void fetchPresence(String jid) {
        // fetchPresenceByJid returns the cached presence, which is set on the header at once. The
        // callback may later replace it with the answer from UMS.
        ProfileItemBean header = items.get(0);
        header.setPresence(PresenceManager.getInstance().fetchPresenceByJid(jid, new Callback<PresenceInfoResponse>() {
            @Override
            public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                // The answer can list several users. Only the entry whose jid matches, ignoring
                // case, updates the header, and runOnUiThread makes that update on the main thread
                // whatever thread calls back.
                if (response.body() != null && response.body().getUsers() != null) {
                    for (PresenceBean presence : response.body().getUsers()) {
                        if (jid.equalsIgnoreCase(presence.getJid())) {
                            runOnUiThread(() -> {
                                header.setPresence(presence);
                                adapter.notifyItemChanged(0);
                            });
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                // A failed request only logs a warning; the cached presence stays shown.
                Logger.warn(TAG, "No presence for " + jid + ": " + t.getMessage());
            }
        }));
    }

    @Override
    public void onClick(View view) {
        // Only list rows carry a ProfileItemBean tag. For the shortcut views row is null, and only
        // the branches that act on a list row read it.
        Object tag = view.getTag();
        ProfileItemBean row = tag instanceof ProfileItemBean ? (ProfileItemBean) tag : null;
        int id = view.getId();
        // The video button passes call type 2 and the voice button 1; every other call placed in
        // this fragment also passes 1.
        if (id == R.id.profile_call || id == R.id.profile_video_call) {
            CallManager.getInstance().makeCall(getActivity(), row.getValue(), id == R.id.profile_video_call ? 2 : 1);
        } else if (id == R.id.shortcut_call_layout) {
            // Dials the first non-empty number, in firstNumber's order.
            CallManager.getInstance().makeCall(getActivity(), firstNumber(), 1);
        } else if (id == R.id.shortcut_callroom_layout) {
            // The room is dialled on the conference number, or on the work phone when that is
            // empty, with the contact's room id and conference PIN.
            String number = TextUtils.isEmpty(contact.getConferenceNumber()) ? contact.getWorkPhone() : contact.getConferenceNumber();
            CallingModuleManager.getInstance().makeVoiceConferenceCall(number, roomId(), contact.getConferencePin());
        } else if (id == R.id.shortcut_joinroom_layout) {
            // Toggles whether the contact's room is joined, then redraws every row so the shortcut
            // bar shows the new state.
            if (CallRoomManager.getInstance().isRoomJoined(roomId())) {
                CallRoomManager.getInstance().leaveRoom(roomId(), false);
            } else {
                CallRoomManager.getInstance().joinRoom(roomId());
            }
            adapter.notifyDataSetChanged();
        } else if (id == 13) {
            // Builds a mailto URI from the row's value. open logs a warning instead of failing
            // when no app takes the intent.
            open(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", row.getValue(), null)));
        } else if (id == 11) {
            // The geo:0,0?q= form asks a map app to search for the encoded address text; for
            // example "1 Main St" becomes geo:0,0?q=1%20Main%20St.
            open(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(row.getValue()))));
        } else if (id == 16) {
            // Asks for the opposite of the row's current state. When the manager answers, the
            // stored state is read again and that value, not the requested one, is shown on the
            // row.
            ContactsManager.getInstance().updateFavorite(contact, !row.isFavorite(), code -> {
                boolean favorite = ContactsManager.getInstance().isFavoriteContact(contact.getImpId());
                runOnUiThread(() -> {
                    row.setFavorite(favorite);
                    adapter.notifyDataSetChanged();
                });
            });
        } else if (id == R.id.shortcut_chat_layout || id == 12) {
            ((HomeScreenActivity) getActivity()).openNewMessage(false, Collections.singletonList(contact.getImpId()), 0);
        } else if (id == 15) {
            // Groups load asynchronously, and the dialog opens on the main thread once they
            // arrive.
            ContactsManager.getInstance().loadGroups(groups -> runOnUiThread(() -> chooseGroups((List<ContactGroup>) groups)));
        } else {
            Logger.debug(TAG, "No screen for the action " + id);
        }
    }

    /**
     * Lets the user tick the contact's groups among the user's groups, or name a new one for it;
     * saving stores the contact's groups on UMS and shows them in the groups row.
     */
    private void chooseGroups(List<ContactGroup> groups) {
        // Boxes start ticked for the groups the stored contact already belongs to, and a contact
        // that is not stored starts with none ticked. The contains test relies on
        // ContactGroup.equals.
        Contact stored = ContactsManager.getInstance().getContactByJid(contact.getImpId());
        List<ContactGroup> memberOf = stored == null ? new ArrayList<>()
                : ContactsManager.getInstance().getGroupsForPrivateId(stored.getPrivateId());
        String[] names = new String[groups.size()];
        boolean[] checked = new boolean[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            names[i] = groups.get(i).getDisplayName();
            checked[i] = memberOf.contains(groups.get(i));
        }
        EditText newGroup = new EditText(getActivity());
        newGroup.setHint(R.string.new_group);
        // The listener writes into the same checked array the dialog was built with, and Save
        // reads that array. Cancel drops everything, so nothing is saved.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.add_to_groups)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setView(newGroup)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    // names, checked and groups share one index, so position i of the dialog is
                    // groups.get(i).
                    List<ContactGroup> chosen = new ArrayList<>();
                    for (int i = 0; i < groups.size(); i++) {
                        if (checked[i]) {
                            chosen.add(groups.get(i));
                        }
                    }
                    // The new group name is trimmed first, so a field of only spaces counts as no
                    // new group.
                    saveGroups(chosen, newGroup.getText().toString().trim());
                }).show();
    }

    /** Adds the new group, when one is named, to UMS and to the chosen ones, then saves the contact's groups. */
    private void saveGroups(List<ContactGroup> chosen, String newGroup) {
        ContactsManager contacts = ContactsManager.getInstance();
        // Every save path ends here, redrawing the groups row on the main thread from the groups
        // as they are stored.
        ContactStorageListener shown = code -> runOnUiThread(this::showGroups);
        if (newGroup.isEmpty()) {
            contacts.updateGroupsForContact(contact, chosen, shown);
            return;
        }
        // A new group has to exist on UMS before the contact can join it. It is added first, then
        // all groups are reloaded to get its ContactGroup object, then each group whose name
        // equals the typed one joins the chosen list before the save. If several groups share that
        // name, all of them are added.
        contacts.addGroup(newGroup, added -> contacts.loadGroups(groups -> {
            for (ContactGroup group : (List<ContactGroup>) groups) {
                if (newGroup.equals(group.getDisplayName())) {
                    chosen.add(group);
                }
            }
            contacts.updateGroupsForContact(contact, chosen, shown);
        }));
    }

    /** Shows the contact's groups as they are stored now. */
    private void showGroups() {
        // Replaces the groups row with a new bean rather than editing it, and redraws only that
        // position.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getTitle() == R.string.groups) {
                items.set(i, new ProfileItemBean(3, contact, R.string.groups, groupNames(contact)));
                adapter.notifyItemChanged(i);
            }
        }
    }

    private String roomId() {
        // The room id is derived by AppUtils from the contact's conference id and user id.
        return AppUtils.getRoomId(contact.getConferenceId(), contact.getUserId());
    }

    private String firstNumber() {
        // Order of preference is work phone, extension, mobile, then personal; null is returned
        // when all are empty.
        for (String number : new String[] {contact.getWorkPhone(), contact.getExtension(), contact.getMobilePhone(), contact.getPersonalPhone()}) {
            if (!TextUtils.isEmpty(number)) {
                return number;
            }
        }
        return null;
    }

    private void open(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn(TAG, "No app opens " + intent.getData());
        }
    }
}
