package org.belrito.iris.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.state.ConnectionState;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiServer;
import com.belrito.android.xsilibrary.directory.ContactInfo;
import com.belrito.sip.SipEngine;
import com.belrito.tconnect.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.UserProfileManager;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.testing.TestSupport;
import org.belrito.iris.util.PreferenceStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallingModuleManagerTest {

    private static final String CONFIG = "<config><protocols><sip registration=\"true\"><domain>sip.example.com</domain>"
            + "<credentials><username>dana</username></credentials></sip></protocols></config>";

    /** The home screen, recording what the calling module shows on it. */
    public static class TestHome extends HomeScreenActivity {
        String callBar;
        int voiceMailBadgeUpdates;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void showCallBar(String text) {
            callBar = text;
        }

        @Override
        public void updateVoiceMailBadge() {
            voiceMailBadgeUpdates++;
        }
    }

    private TestHome home;
    private CallingModuleManager manager;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetServers();
        PreferenceStore.putString("uServerAdd", TestSupport.SERVER);
        PreferenceStore.putString("uAction", "/xsi-actions");
        PreferenceStore.putString("uName", TestSupport.USER);
        PreferenceStore.putSecureString("uPassword", TestSupport.PASSWORD);
        XsiCredentials credentials = new XsiCredentials(TestSupport.USER, TestSupport.PASSWORD, 0,
                TestSupport.SERVER, "/xsi-actions", false);
        UserProfileManager.getInstance().setCredentials(credentials);
        UserProfileManager.getInstance().createRequestManager(credentials);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        home = Robolectric.buildActivity(TestHome.class).setup().get();
        manager = CallingModuleManager.getInstance();
        manager.setActivity(home);
    }

    private static void signInWithCallSettings() throws Exception {
        UserProfileManager.getInstance().setCallSettingsData(TestSupport.signedInRequestManager().getCallSettings());
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void voiceCallPlacedShownInTheCallBarGetsDtmfAndAllEnd() {
        manager.setConfig(CONFIG);
        assertTrue(CallingModuleManager.isInitialized());

        manager.makeVoiceCall("+12025550111");
        SipEngine.SipCall placed = SipEngine.get().getCalls().get(0);
        assertEquals("+12025550111", placed.getAddress());
        assertEquals(SipEngine.State.CONNECTED, placed.getState());

        manager.updateCallBar("00:05");
        assertEquals("+12025550111 00:05", home.callBar);
        SipEngine.get().setHeld(placed.getId(), true);
        manager.updateCallBar("00:06");
        assertEquals("+12025550111 ON HOLD", home.callBar);

        manager.sendDtmf('7');
        assertEquals("7", placed.getDtmf());

        manager.endAllCalls();
        assertEquals(SipEngine.State.ENDED, placed.getState());
        assertTrue(manager.getCallController().getAllCalls().isEmpty());

        manager.makeUrlSchemeCall("tel:+12025550113", false);
        SipEngine.SipCall video = SipEngine.get().getCalls().get(1);
        assertEquals("+12025550113", video.getAddress());
        assertTrue("a URL-scheme call that is not a voice call is a video call", video.isVideo());
    }

    @Test
    public void callRefusedAtItsLicenceCheck() throws Exception {
        signInWithCallSettings();
        manager.setConfig(CONFIG);

        assertFalse(manager.isAudioLicensed());
        assertFalse(manager.isCallAvailable());
        manager.makeVoiceCall("+12025550111");
        idle();

        assertTrue(SipEngine.get().getCalls().isEmpty());
        assertEquals("This call is not licensed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voiceMailCountReadFromTheServer() throws Exception {
        manager.setConfig(CONFIG);

        manager.refreshVoiceMail(0);
        idle();
        assertEquals("no voice-mail licence, no fetch", 0, home.voiceMailBadgeUpdates);
        assertEquals(0, manager.getVoiceMailCount());

        CallingModuleManager.VoiceMailFetchTask task = manager.new VoiceMailFetchTask();
        HashMap<String, String> summary = task.requestVoiceMessage();
        assertEquals("1", summary.get("newVM"));
        task.handleVoiceMailResponse(summary);
        idle();
        assertEquals(1, home.voiceMailBadgeUpdates);
        assertEquals(1, manager.getCallController().getVMCount());
    }

    private ContactInfo searchDirectory(String number) throws Exception {
        List<ArrayList<ContactInfo>> results = new ArrayList<>();
        manager.searchDirectory(number, (found, query) -> results.add(found));
        TestSupport.waitFor(() -> {
            idle();
            return !results.isEmpty();
        });
        return results.get(0) == null ? null : results.get(0).get(0);
    }

    @Test
    public void callerFoundInTheContactsThenInTheDirectory() throws Exception {
        Contact lee = new Contact();
        lee.setContactId("lee.tanaka@example.com");
        lee.setDisplayName("Lee Tanaka");
        lee.setNumber("+12025550111");
        ContactsManager.getInstance().saveContactToDb(lee);

        assertEquals("lee.tanaka@example.com", searchDirectory("+12025550111").getImpId());
        assertEquals("Okafor", searchDirectory("+12025550112").getLastName());
        assertNull(searchDirectory("+12025550999"));
    }

    @Test
    public void dualPersonaOptionFromRemoteOfficeAndMobileIdentities() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(context.getSystemService(TelephonyManager.class)).setLine1Number("+12025550188");
        manager.setConfig(CONFIG);

        manager.refreshDualPersonaOption();
        TestSupport.waitFor(() -> {
            idle();
            return ConnectionState.getDualPersonaCallOption() == 1;
        });

        synchronized (XsiServer.get()) {
            XsiServer.get().state.getAsJsonObject("remoteOffice").addProperty("active", true);
        }
        manager.refreshDualPersonaOption();
        TestSupport.waitFor(() -> {
            idle();
            return ConnectionState.getDualPersonaCallOption() == 2;
        });
    }

    @Test
    public void signOutClearsTheSession() throws Exception {
        signInWithCallSettings();
        manager.setConfig(CONFIG);
        TestSupport.waitFor(() -> "dana@sip.example.com".equals(SipEngine.get().getRegisteredAccount()));

        manager.clearSession();
        assertNull(SipEngine.get().getRegisteredAccount());
        assertFalse(manager.hasConfig());
        assertNull(UserProfileManager.getInstance().getCallSettingsData());

        manager.signOut(true);
        assertFalse(CallingModuleManager.isInitialized());
        assertNull(CallController.getInstance().getCurrentCall());
        assertNotSame(manager, CallingModuleManager.getInstance());
    }
}
