package com.belrito.android.common.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.belrito.android.common.activity.CallUiHelper;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CallingModule;
import com.belrito.sip.SipEngine;

import java.util.Collections;

import org.belrito.iris.calling.CallingModuleDelegate;
import org.belrito.iris.calling.ConferenceDataProvider;
import org.belrito.iris.calling.dialog.CallDialogFragment;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.testing.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallHelperTest {

    private static final String CONFIG = "<config><services><rooms>"
            + "<myroom type=\"meet-me\" name=\"Dana's room\"/></rooms></services></config>";

    private FragmentActivity activity;
    private CallController controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetServers();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        controller = (CallController) CallingModule.init(activity, new ConferenceDataProvider(activity));
    }

    private void configure(boolean deviceLicensed, boolean uvsLicensed) {
        controller.configure(CONFIG, deviceLicensed, uvsLicensed, deviceLicensed, uvsLicensed, false, false,
                new CallingModuleDelegate(), TestSupport.signedInRequestManager(), null);
    }

    private CallDialogFragment callScreen() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return (CallDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calldialogfragment");
    }

    @Test
    public void voiceCallPlacedShownGetsDtmfAndEnds() {
        ContactsManager.getInstance().clearInstance();
        Contact lee = new Contact();
        lee.setContactId("lee.tanaka@example.com");
        lee.setDisplayName("Lee Tanaka");
        lee.setNumber("+12025550111");
        ContactsManager.getInstance().saveContactToDb(lee);
        configure(true, true);
        new CallUiHelper(activity);

        new CallHelper(activity).makeVoiceCall("+12025550111");

        SipEngine.SipCall placed = SipEngine.get().getCalls().get(0);
        assertEquals("+12025550111", placed.getAddress());
        assertFalse(placed.isVideo());
        assertEquals(SipEngine.State.CONNECTED, placed.getState());
        assertEquals("Lee Tanaka", controller.getCurrentCall().getDisplayName());
        assertTrue(callScreen().isVoiceCall());
        assertEquals(Collections.singletonList("Lee Tanaka"), TestSupport.notificationTexts());

        controller.sendDTMF('4');
        controller.sendDTMF('#');
        assertEquals("4#", placed.getDtmf());

        controller.endCall(placed.getId());
        assertEquals(SipEngine.State.ENDED, placed.getState());
        assertNull(controller.getCurrentCall());
        assertNull(callScreen());
        assertTrue(TestSupport.notificationTexts().isEmpty());
    }

    @Test
    public void callsStopAtTheirLicenceCheck() {
        configure(false, false);
        new CallHelper(activity).makeVoiceCall("+12025550111");

        assertTrue(SipEngine.get().getCalls().isEmpty());
        assertEquals("This call is not licensed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roomCallsTakeTheRoomLicence() {
        configure(true, false);
        CallHelper callHelper = new CallHelper(activity);

        callHelper.makeVoiceCall("+12025550195");
        assertTrue("the UVS room needs the UVS licence", SipEngine.get().getCalls().isEmpty());

        callHelper.makeUrlSchemeCall("tel:+12025550190", 2);
        SipEngine.SipCall placed = SipEngine.get().getCalls().get(0);
        assertEquals("+12025550190", placed.getAddress());
        assertTrue(placed.isVideo());
        assertEquals("Dana's room", controller.getRoomCallName(controller.getCurrentCall()));
    }
}
