/*
 * Turns an activity's call requests into CallController.makeCall calls. Voice, video and link
 * calls all end in placeCall, which passes on the address, the video flag and any conference data,
 * and shows a short toast when the controller refuses the call.
 */
package com.belrito.android.common.calls;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.conference.ConferenceData;

/**
 * Places the outgoing calls that the user starts in an activity, and tells the user of a call that
 * is refused for want of a licence.
 */
public class CallHelper {

    private final Activity activity;

    public CallHelper(Activity activity) {
        this.activity = activity;
    }

    public void makeVoiceCall(String address) {
        makeVoiceCall(address, null);
    }

    public void makeVoiceCall(String address, ConferenceData conferenceData) {
        placeCall(address, false, conferenceData);
    }

    public void makeVideoCall(String address) {
        makeVideoCall(address, null);
    }

    public void makeVideoCall(String address, ConferenceData conferenceData) {
        placeCall(address, true, conferenceData);
    }

    /**
     * Calls the address of a link such as "tel:+12025550100" or "sip:lee@example.com" (the scheme is
     * dropped from tel links); callType 1 voice, 2 video.
     */
    public void makeUrlSchemeCall(String url, int callType) {
        Uri uri = Uri.parse(url);
        // A string without a scheme has a null scheme and is passed on whole.
        String address = "tel".equals(uri.getScheme()) ? uri.getSchemeSpecificPart() : url;
        // Any callType other than 2, such as 0, places a voice call.
        if (callType == 2) {
            makeVideoCall(address);
        } else {
            makeVoiceCall(address);
        }
    }

    private void placeCall(String address, boolean video, ConferenceData conferenceData) {
        // In the controller code, makeCall returns null only when no licence covers the call.
        if (CallController.getInstance().makeCall(address, video, conferenceData) == null) {
            Toast.makeText(activity, org.belrito.app.common.R.string.call_not_licensed, Toast.LENGTH_SHORT).show();
        }
    }
}
