/*
 * Connects the calling module to the app. Calls are shown under the matching contact's name, and
 * every change in the call list updates the in-progress flag and the ongoing-call notification.
 */
package org.belrito.iris.calling;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallControllerDelegate;

import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.util.AppUtils;

import java.util.List;

/**
 * The app's side of the calling module: names calls after the user's contacts and keeps the
 * call state and the ongoing call notification up to date.
 */
public class CallingModuleDelegate implements CallControllerDelegate {

    /** The contact's name for a number the contacts hold, else the address itself. */
    @Override
    public String getDisplayName(String address) {
        Contact contact = ContactsManager.getInstance().getContactByNumber(address);
        // Falls back to the raw address when no contact matches the number or the contact has no
        // display name.
        return contact == null || contact.getDisplayName() == null ? address : contact.getDisplayName();
    }

    /** A call is in progress while any is up; the notification follows. */
    @Override
    public void onCallsChanged(List<Call> calls) {
        // An empty list clears the flag. The notification is refreshed both when calls start and
        // when they end.
        CallingModuleManager.getInstance().setCallInProgress(!calls.isEmpty());
        AppUtils.updateNotification(AppUtils.getAppContext(), "notification_update_call");
    }
}
