package org.belrito.iris.calling;

import android.content.Context;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.IConferenceDataProvider;
import com.belrito.android.logging.Logger;
import com.belrito.android.phone.PhoneNumbers;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.conference.Bridge;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.android.xsilibrary.core.UvsInfo;
import com.belrito.android.xsilibrary.exception.XsiException;

/**
 * Resolves a dialled number into conference data: "UVS" for the number or extension of the user's
 * UVS room, "Meet-me" for one of the user's meet-me bridges, else "Other". The rooms are read from
 * the XSI server of the session.
 */
public class ConferenceDataProvider implements IConferenceDataProvider {

    private static final String TAG = Logger.tagOf(ConferenceDataProvider.class);

    public ConferenceDataProvider(Context context) {
    }

    @Override
    public ConferenceData getConferenceData(String number, String roomId, String pin) {
        ConferenceData conferenceData = new ConferenceData();
        conferenceData.setNumber(number);
        conferenceData.setRoomId(roomId);
        conferenceData.setPin(pin);
        conferenceData.setType(roomType(number));
        return conferenceData;
    }

    private String roomType(String number) {
        XsiRequestManager xsi = CallController.getInstance().getXsiRequestManager();
        if (xsi != null) {
            try {
                UvsInfo uvs = xsi.getUvsInfo();
                if (uvs != null && isNumberOf(number, uvs.getPhoneNumber(), uvs.getExtension())) {
                    return "UVS";
                }
                for (Bridge bridge : xsi.getMeetMeBridges()) {
                    if (isNumberOf(number, bridge.getPhoneNumber(), bridge.getExtension())) {
                        return "Meet-me";
                    }
                }
            } catch (XsiException e) {
                Logger.error(TAG, "Can't read the rooms", e);
            }
        }
        return "Other";
    }

    private static boolean isNumberOf(String number, String phoneNumber, String extension) {
        return PhoneNumbers.isSameNumber(number, phoneNumber) || PhoneNumbers.isSameNumber(number, extension);
    }
}
