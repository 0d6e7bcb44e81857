/*
 * Tests CallingModuleManager directly with TestHome, a home screen whose voice-mail badge hook
 * only counts its calls. setUp resets the servers, signs in, starts a new TestHome and binds it to
 * the singleton manager, so each test gets a fresh activity. Tests give the manager a minimal SIP
 * configuration, then drive voice-mail refresh, caller lookup and the dual-persona option. They
 * idle the main looper, or poll while idling it, so results posted there are delivered.
 */
package org.belrito.iris.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.belrito.android.common.state.ConnectionState;
import com.belrito.android.xsilibrary.XsiServer;
import com.belrito.android.xsilibrary.directory.ContactInfo;
import com.belrito.tconnect.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.testing.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CallingModuleManagerTest {

    /**
     * A SIP-only configuration: registration on, a domain and a username. Under it, the refresh
     * below makes no voice-mail fetch.
     */
    private static final String CONFIG = "<config><protocols><sip registration=\"true\"><domain>sip.example.com</domain>"
            + "<credentials><username>dana</username></credentials></sip></protocols></config>";

    /** The home screen, recording what the calling module shows on it. */
    public static class TestHome extends HomeScreenActivity {
        /**
         * Read by the voice-mail test to see whether the manager asked for the badge to be
         * redrawn.
         */
        int voiceMailBadgeUpdates;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The AppCompat theme must be set before super.onCreate inflates the views that need
            // it.
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void updateVoiceMailBadge() {
            // super is not called, so no real badge changes and only the counter moves.
            voiceMailBadgeUpdates++;
        }
    }

    private TestHome home;
    private CallingModuleManager manager;

    @Before
    public void setUp() throws Exception {
        // Server state is reset before sign-in, so data changed by an earlier test is not read
        // into this one.
        TestSupport.resetServers();
        TestSupport.signIn();
        home = Robolectric.buildActivity(TestHome.class).setup().get();
        manager = CallingModuleManager.getInstance();
        // The manager is a singleton, so it must be pointed at this test's activity; otherwise it
        // would report to an earlier one.
        manager.setActivity(home);
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void voiceMailCountReadFromTheServer() throws Exception {
        manager.setConfig(CONFIG);

        // With no voice-mail licence the refresh asks for nothing: the badge is not touched and
        // the count stays 0.
        manager.refreshVoiceMail(0);
        idle();
        assertEquals("no voice-mail licence, no fetch", 0, home.voiceMailBadgeUpdates);
        assertEquals(0, manager.getVoiceMailCount());

        // Running the task's two steps by hand reaches the server even though the refresh above
        // did not. The inner-class instance is bound to this manager.
        CallingModuleManager.VoiceMailFetchTask task = manager.new VoiceMailFetchTask();
        HashMap<String, String> summary = task.requestVoiceMessage();
        assertEquals("1", summary.get("newVM"));
        // Handling the summary with newVM "1" updates the badge once and sets the call
        // controller's voice-mail count to 1.
        task.handleVoiceMailResponse(summary);
        idle();
        assertEquals(1, home.voiceMailBadgeUpdates);
        assertEquals(1, manager.getCallController().getVMCount());
    }

    private ContactInfo searchDirectory(String number) throws Exception {
        List<ArrayList<ContactInfo>> results = new ArrayList<>();
        // The callback receives null when nothing matches, and the helper then returns null.
        manager.searchDirectory(number, (found, query) -> results.add(found));
        // Each poll idles the looper first, because the callback is delivered on the main thread.
        TestSupport.waitFor(() -> {
            idle();
            return !results.isEmpty();
        });
        // Only the first match of the first reply is returned.
        return results.get(0) == null ? null : results.get(0).get(0);
    }

    @Test
    public void callerFoundInTheContactsThenInTheDirectory() throws Exception {
        Contact lee = new Contact();
        lee.setContactId("lee.tanaka@example.com");
        lee.setDisplayName("Lee Tanaka");
        lee.setNumber("+12025550111");
        ContactsManager.getInstance().saveContactToDb(lee);

        // The number saved locally resolves to the local contact. The second number is found only
        // in the directory, and the third matches nothing.
        assertEquals("lee.tanaka@example.com", searchDirectory("+12025550111").getImpId());
        assertEquals("Okafor", searchDirectory("+12025550112").getLastName());
        assertNull(searchDirectory("+12025550999"));
    }

    @Test
    public void dualPersonaOptionFromRemoteOfficeAndMobileIdentities() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Gives the device a line number of its own before the option is first worked out.
        Shadows.shadowOf(context.getSystemService(TelephonyManager.class)).setLine1Number("+12025550188");
        manager.setConfig(CONFIG);

        // Each call works the option out again from the server and the device; the test polls
        // because the result arrives later.
        manager.refreshDualPersonaOption();
        TestSupport.waitFor(() -> {
            idle();
            return ConnectionState.getDualPersonaCallOption() == 1;
        });

        synchronized (XsiServer.get()) {
            // With remote office active, a second refresh moves the option from 1 to 2. It does
            // not change until refreshDualPersonaOption runs again.
            XsiServer.get().state.getAsJsonObject("remoteOffice").addProperty("active", true);
        }
        manager.refreshDualPersonaOption();
        TestSupport.waitFor(() -> {
            idle();
            return ConnectionState.getDualPersonaCallOption() == 2;
        });
    }
}
