/*
 * Chooses how an outgoing call is placed. The outgoing-call option from the call settings and the
 * call type decide between the calling module, a call-back request to the XSI server, and the
 * phone dialer, which can be opened with or without a call-through prefix. It also stores the
 * caller identity for the next calls and broadcasts the change. For conversation screens it offers
 * helpers that call a contact or its room.
 */
package org.belrito.iris.contacts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.state.ConnectionState;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.directory.ContactInfo;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.iris.calling.CallingModuleManager;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.util.AppUtils;

/**
 * The routes a call can take: over the calling module, or over the phone's own line.
 */
public class CallManager {

    private static final String TAG = Logger.tagOf(CallManager.class);
    /**
     * Stateless singleton; each call reads settings and configuration at the moment it runs.
     */
    private static final CallManager INSTANCE = new CallManager();

    public static CallManager getInstance() {
        return INSTANCE;
    }

    /**
     * Calls by the outgoing call option chosen in the settings: over the calling module (VoIP), else
     * over the phone's own line, which carries voice only; callType 1 voice, 2 video.
     */
    public void makeCall(Activity activity, String number, int callType) {
        int option = CallSettings.getInstance().getOutgoingCallOption();
        // Video always goes through the calling module, whatever the option. For example, callType
        // 2 with option 0 still makes a VoIP video call.
        if (callType == 2) {
            CallingModuleManager.getInstance().makeVideoCall(number);
        } else if (option == 3) {
            CallingModuleManager.getInstance().makeVoiceCall(number);
        } else {
            // Options other than 3 fall through to the four-argument method, which places a voice
            // call whatever callType says.
            makeCall(activity, number, callType, option);
        }
    }

    /**
     * Calls over the phone's own line, which carries voice only: option 0 (call-through) opens the
     * phone's dialer on the configuration's call-through number followed by the number; option 1
     * (call back) asks the XSI server to ring this phone and connect it to the number; option 2
     * (this phone) opens the phone's dialer on the number.
     */
    public void makeCall(Activity activity, String number, int callType, int option) {
        if (option == 1) {
            // The call-back request runs on its own thread because it is a server request. Nothing
            // reports its result back to the caller.
            new Thread(() -> requestCallBack(number)).start();
        } else {
            ConfigDetailsBean config = ConfigManager.getInstance().getConfigDetails();
            // The call-through number is used only for option 0 when a configuration exists. Every
            // other option gets null here.
            String portal = config == null || option != 0 ? null : config.getBroadWorksAnywherePortalPhoneNumber();
            // For example, portal "5550100" and number "200" dial "5550100,200", with the comma
            // acting as a dialing pause. An empty or missing portal dials just the number.
            String dial = TextUtils.isEmpty(portal) ? number : portal + "," + number;
            // ACTION_DIAL only opens the dialer on the number; the user still has to press call.
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", dial, null)));
        }
    }

    private static void requestCallBack(String number) {
        // Without a session nothing is requested. A failure is only logged.
        XsiRequestManager xsi = UserProfileManager.getInstance().getSession();
        try {
            if (xsi != null) {
                xsi.requestCallBack(CallSettings.getInstance().getOwnPhoneNumber(), number);
            }
        } catch (XsiException e) {
            Logger.error(TAG, "Call back not requested", e);
        }
    }

    // Dialpad screen: the "Call from" choice

    /**
     * Takes the identity of the next calls (0 business, 1 personal, 2 hidden number, 3 none) and
     * tells the screens that show it.
     */
    public void setCallOption(Activity activity, int option) {
        // The option is stored before the broadcast, so receivers read the new value.
        ConnectionState.setDualPersonaCallOption(option);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("dual_persona_call_option_update"));
    }

    // Conversations screen: calls to a contact and to its room

    /** Whether a call can be voice or video, so the user chooses: with the video licence. */
    public boolean isDialChoiceAvailable() {
        return CallingModuleManager.getInstance().isVideoLicensed();
    }

    /** Whether a room call can be voice or video, so the user chooses. */
    public boolean isRoomDialChoiceAvailable() {
        return CallingModuleManager.getInstance().isVideoCallAvailable();
    }

    /** Calls the contact's number, else its id; callType 1 voice, 2 video. */
    public void callContact(Activity activity, Contact contact, int callType) {
        // An empty or null number falls back to the contact id.
        callContactId(activity, TextUtils.isEmpty(contact.getNumber()) ? contact.getContactId() : contact.getNumber(), callType);
    }

    /** Calls the id, an IM id or a number. */
    public void callContactId(Activity activity, String contactId, int callType) {
        makeCall(activity, contactId, callType);
    }

    /**
     * Calls the contact's room: its conference number (else its work number) with the room of its
     * conference id or user id and its conference pin. An unknown contact (null) has no room to call.
     */
    public void dialCallRoom(Activity activity, Contact contact, int callType) {
        // Returns before any lookup, so a null contact never reaches toContactInfo.
        if (contact == null) {
            Logger.warn(TAG, "No contact, no room to call");
            return;
        }
        ContactInfo info = ContactsManager.getInstance().toContactInfo(contact);
        // An empty conference number falls back to the work phone.
        String number = TextUtils.isEmpty(info.getConferenceNumber()) ? info.getWorkPhone() : info.getConferenceNumber();
        String roomId = AppUtils.getRoomId(info.getConferenceId(), info.getUserId());
        // Any type other than 2 places a voice conference call.
        if (callType == 2) {
            CallingModuleManager.getInstance().makeVideoConferenceCall(number, roomId, info.getConferencePin());
        } else {
            CallingModuleManager.getInstance().makeVoiceConferenceCall(number, roomId, info.getConferencePin());
        }
    }
}
