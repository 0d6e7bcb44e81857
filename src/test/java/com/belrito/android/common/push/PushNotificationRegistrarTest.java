/*
 * Checks how PushNotificationRegistrar registers the device with the test XSI server. The tests
 * cover the registration made on configure, its refresh with a new token, its deletion on deinit,
 * the event list that follows the configuration, and a refresh without a token. Registration runs
 * off the test thread, so the tests use TestSupport.waitFor to wait for its side effects: the
 * location-sync notification and the server's pushRegistrations array.
 */
package com.belrito.android.common.push;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.state.PushRegistrationStore;
import com.belrito.android.xsilibrary.XsiServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.belrito.iris.testing.TestSupport;
import org.belrito.iris.util.PreferenceStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationRegistrarTest {

    /**
     * mwi is true, so the event list includes MWI.
     */
    private static final String CONFIG = "<config><services><calls><push-notifications mwi=\"true\"/></calls></services></config>";
    /**
     * VoIP is selectable and mwi is false; the registration then carries an empty event list.
     */
    private static final String SELECTABLE_CONFIG = "<config><services><calls>"
            + "<voip-mode enabled=\"false\" selectable=\"true\"/><push-notifications mwi=\"false\"/></calls></services></config>";

    @Before
    public void setUp() throws Exception {
        TestSupport.resetServers();
        // the push service's token for this device reaches the app
        shadowOf(getMainLooper()).idle();
    }

    private static JsonArray registrations() {
        // The server's state is read under its lock and deep-copied, so the assertions see a
        // snapshot while registration threads may still change it.
        synchronized (XsiServer.get()) {
            return XsiServer.get().state.getAsJsonArray("pushRegistrations").deepCopy();
        }
    }

    private static JsonObject onlyRegistration() {
        JsonArray all = registrations();
        // Fails unless there is exactly one registration.
        assertEquals(1, all.size());
        return all.get(0).getAsJsonObject();
    }

    @Test
    public void registersRefreshesAndDeletes() throws Exception {
        CallController cc = CallController.getInstance();
        cc.setCallSettingsData(TestSupport.signedInRequestManager().getCallSettings());
        // With the fifth flag true, configure leads to a registration without a refresh call, as
        // the waits below show.
        cc.configure(CONFIG, false, false, false, false, true, false, null, TestSupport.signedInRequestManager(), null);

        // A registration ends with the location sync, which warns that this phone has no number.
        TestSupport.waitFor(() -> TestSupport.notificationTexts().size() == 1);
        assertTrue(cc.arePNConnected());
        JsonObject registration = onlyRegistration();
        // The id the app keeps matches the one on the server and ends with "-Android-" and the
        // user name.
        assertEquals(PushRegistrationStore.getRegistrationId(), registration.get("registrationId").getAsString());
        assertTrue(registration.get("registrationId").getAsString().endsWith("-Android-" + TestSupport.USER));
        String first = registration.toString();
        // The events in this order, with MWI since the configuration has mwi="true".
        assertTrue(first, first.contains("\"NEW_CALL\",\"CALL_UPD\",\"RNG_SPLSH\",\"MWI\""));
        // The stored push token is sent with the registration.
        assertTrue(first, first.contains(PreferenceStore.getSecureString("KEY_GCM_TOKEN", null)));

        // A new token and a refresh replace the registration: there is still only one, now with
        // the new token, and a second location-sync notification marks its end.
        PreferenceStore.putSecureString("KEY_GCM_TOKEN", "token-2");
        PushNotificationRegistrar.refreshPushRegistration();
        TestSupport.waitFor(() -> TestSupport.notificationTexts().size() == 2);
        assertTrue(onlyRegistration().toString().contains("token-2"));

        cc.deinit();
        // deinit removes both the server's registration and the kept id; both are polled until
        // they are gone.
        TestSupport.waitFor(() -> registrations().size() == 0 && PushRegistrationStore.getRegistrationId() == null);
    }

    @Test
    public void aSignOutRightAfterTheStartDeletesTheRegistrationThatTheStartMade() throws Exception {
        CallController cc = CallController.getInstance();
        cc.setCallSettingsData(TestSupport.signedInRequestManager().getCallSettings());
        cc.configure(CONFIG, false, false, false, false, true, false, null, TestSupport.signedInRequestManager(), null);
        // deinit right after configure, before the registration completes; the registration that
        // the start made is still deleted.
        cc.deinit();

        TestSupport.waitFor(() -> TestSupport.notificationTexts().size() == 1);
        TestSupport.waitFor(() -> registrations().size() == 0 && PushRegistrationStore.getRegistrationId() == null);
    }

    @Test
    public void eventsFollowTheCallModeAndMwiSettings() throws Exception {
        CallController.getInstance().configure(SELECTABLE_CONFIG, false, false, false, false, false, false, null, TestSupport.signedInRequestManager(), null);

        PushNotificationRegistrar.refreshPushRegistration();

        TestSupport.waitFor(() -> TestSupport.notificationTexts().size() == 1);
        assertTrue(onlyRegistration().toString(), onlyRegistration().toString().contains("\"m_notificationEvents\":[]"));
    }

    @Test
    public void missingTokenFailsAndKeepsNothing() throws Exception {
        CallController cc = CallController.getInstance();
        cc.configure(CONFIG, false, false, false, false, false, false, null, TestSupport.signedInRequestManager(), null);
        // Removes the push token, so the refresh has nothing to register.
        PreferenceStore.putSecureString("KEY_GCM_TOKEN", null);

        PushNotificationRegistrar.refreshPushRegistration();

        // Checked right after the call: no id is kept, there is no server registration and there
        // is no push connection.
        assertNull(PushRegistrationStore.getRegistrationId());
        assertEquals(0, registrations().size());
        assertTrue(!cc.arePNConnected());
    }
}
