/*
 * Eagerly built singleton that says whether the user picks a calling identity. That holds only in
 * VoIP mode with outgoing call option 3.
 */
package org.belrito.iris.util;

import com.belrito.android.common.calls.CallSettings;

import org.belrito.iris.calling.CallingModuleManager;

/** The "Call from" choice: which identity (business, personal, hidden number) the user calls with. */
public class CallOptionHelper {

    private static final CallOptionHelper INSTANCE = new CallOptionHelper();

    public static CallOptionHelper getInstance() {
        return INSTANCE;
    }

    /** The user chooses the identity of calls that the app places over VoIP (outgoing option 3). */
    public boolean isDualPersonaEnabled() {
        // Both conditions are read fresh on each call, so a change to either setting shows at the
        // next check.
        return CallingModuleManager.getInstance().isVoipMode() && CallSettings.getInstance().getOutgoingCallOption() == 3;
    }
}
