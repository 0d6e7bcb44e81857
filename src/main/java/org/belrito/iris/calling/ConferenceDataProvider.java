/*
 * Lets the calling module turn a dialled number, room and pin into conference data. All the work
 * is handed to CallingModuleManager.
 */
package org.belrito.iris.calling;

import android.content.Context;

import com.belrito.android.common.calls.controller.IConferenceDataProvider;
import com.belrito.android.xsilibrary.conference.ConferenceData;

/**
 * Resolves a dialled number into conference data through the calling module's rooms: "UVS" for the
 * number or extension of the user's UVS room, "Meet-me" for one of the user's meet-me bridges, else
 * "Other".
 */
public class ConferenceDataProvider implements IConferenceDataProvider {

    public ConferenceDataProvider(Context context) {
    }

    @Override
    public ConferenceData getConferenceData(String number, String roomId, String pin) {
        // The fourth argument is always null here; the number, room id and pin are passed through
        // unchanged.
        return CallingModuleManager.getInstance().buildCallData(number, roomId, pin, null);
    }
}
