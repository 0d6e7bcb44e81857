/*
 * Drives the sign-in screen under Robolectric against the servers the TestSupport.Servers rule
 * sets up. It checks what a sign-in leaves behind: stored preferences, the calling module, push
 * registrations and XSI state. The helpers fill the three fields and click, then poll with
 * TestSupport.waitFor because the results arrive later. signInAsKim builds the HomeScreenActivity
 * from the intent the launcher started. Several tests call TestSupport.restartApp after a first
 * sign-in to cover a start with a stored session. Others change XsiServer state mid-test to cover
 * expired or externally changed passwords.
 */
package org.belrito.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.common.state.ConnectionState;
import com.belrito.android.xsilibrary.XsiServer;
import com.belrito.sip.SipEngine;
import com.belrito.tconnect.R;
import com.google.gson.JsonObject;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.calling.CallingModuleManager;
import org.belrito.iris.contacts.PresenceManager;
import org.belrito.iris.contacts.UserProfileManager;
import org.belrito.iris.dialer.UpdatePasswordFragment;
import org.belrito.iris.testing.TestSupport;
import org.belrito.iris.util.PreferenceStore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * JUnit needs the rule to be public and final; XsiServer.get().state, read and changed below,
     * is the server data behind it.
     */
    @Rule
    public final TestSupport.Servers servers = TestSupport.Servers.kim();

    /**
     * Only starts the sign-in; callers must then wait for either an error text or a started
     * activity.
     */
    private static LauncherActivity signIn(String server, String user, String password) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((EditText) launcher.findViewById(R.id.server)).setText(server);
        ((EditText) launcher.findViewById(R.id.user_name)).setText(user);
        ((EditText) launcher.findViewById(R.id.password)).setText(password);
        launcher.findViewById(R.id.sign_in).performClick();
        return launcher;
    }

    private static Intent nextStarted(LauncherActivity launcher) {
        // peek leaves the intent queued, so it can be called repeatedly while polling and still be
        // read afterwards.
        return Shadows.shadowOf(launcher).peekNextStartedActivity();
    }

    private static String error(LauncherActivity launcher) {
        return ((TextView) launcher.findViewById(R.id.sign_in_error)).getText().toString();
    }

    private static HomeScreenActivity signInAsKim() throws Exception {
        LauncherActivity launcher = signIn("xsi.kim.example.org", TestSupport.KIM, TestSupport.KIM_PASSWORD);
        TestSupport.waitFor(() -> nextStarted(launcher) != null);
        // A successful sign-in both starts the next activity and finishes the launcher.
        assertTrue(launcher.isFinishing());
        // getNextStartedActivity removes the intent from the queue, unlike peek.
        Intent home = Shadows.shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(HomeScreenActivity.class, home).setup().get();
    }

    @Test
    public void wrongPasswordShowsItsErrorAndStays() throws Exception {
        LauncherActivity launcher = signIn("xsi.kim.example.org", TestSupport.KIM, "wrong");

        TestSupport.waitFor(() -> !error(launcher).isEmpty());
        assertEquals("The user name or password is wrong.", error(launcher));
        // With no activity started and the launcher not finishing, the user stays on the sign-in
        // screen to try again.
        assertNull(nextStarted(launcher));
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void emptyServerShowsTheServersRefusal() throws Exception {
        LauncherActivity launcher = signIn("", TestSupport.KIM, TestSupport.KIM_PASSWORD);

        TestSupport.waitFor(() -> !error(launcher).isEmpty());
        // "https://" passes the URL check; the XSI client refuses it
        assertEquals("Not a server URL: https://", error(launcher));
    }

    @Test
    public void firstSignInSetsUpCallingRegistersForPushAndSyncsTheLocations() throws Exception {
        HomeScreenActivity home = signInAsKim();
        // the call missed before the sign-in, never seen
        TestSupport.waitFor(() -> TestSupport.tabTitle(home, R.id.tab_call_history).equals("Calls (1)"));
        assertEquals("https://xsi.kim.example.org", PreferenceStore.getString("uServerAdd", null));
        assertEquals(TestSupport.KIM_PASSWORD, PreferenceStore.getPassword());
        assertTrue(CallingModuleManager.isInitialized());

        // This is the live server object, so reads after each wait see the changes the sign-in
        // made.
        JsonObject state = XsiServer.get().state;
        // the phone's anywhere location is switched on once the registration is made, VoIP being off on cellular
        TestSupport.waitFor(() -> TestSupport.xsiActive("anywhere"));
        // Only the first registration is checked. Its token name must equal the token stored under
        // KEY_GCM_TOKEN, and on cellular it subscribes to MWI alone.
        JsonObject registration = state.getAsJsonArray("pushRegistrations").get(0).getAsJsonObject();
        assertEquals("1.0", registration.get("applicationVersion").getAsString());
        JsonObject token = registration.getAsJsonArray("tokens").get(0).getAsJsonObject();
        assertEquals(PreferenceStore.getSecureString("KEY_GCM_TOKEN", null), token.get("m_name").getAsString());
        assertEquals("[\"MWI\"]", token.get("m_notificationEvents").toString());
        // the dialpad asked XSI for the call-from option: the phone's mobile identity is enabled
        TestSupport.waitFor(() -> ConnectionState.getDualPersonaCallOption() == 1);
        assertEquals("Kim cell", CallingModuleManager.getInstance().getMobileIdentityName(TestSupport.KIM_PHONE));
        // the configuration offers the personal-assistant presence, which is read from XSI
        TestSupport.waitFor(PresenceManager.getInstance()::isXsiConnected);
    }

    @Test
    public void aSecondStartSignsInFastWithTheStoredSession() throws Exception {
        signInAsKim();
        // the server's profile changes; a fast sign-in keeps the stored one and reads none
        XsiServer.get().state.getAsJsonObject("profile").addProperty("extension", "141");
        TestSupport.restartApp();

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        TestSupport.waitFor(() -> nextStarted(launcher) != null);
        assertEquals(HomeScreenActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
        // The extension is still 140, the value from the first sign-in and not the 141 now on the
        // server.
        assertEquals("140", UserProfileManager.getInstance().getUserProfile().getExtension());
        assertTrue(CallingModuleManager.getInstance().getCallController().isAudioEnabled());
    }

    @Test
    public void aLaterStartOverWifiRegistersAndSyncsWithTheStoredConfiguration() throws Exception {
        // Makes Wi-Fi the active network before the first sign-in.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        signInAsKim();
        JsonObject state = XsiServer.get().state;
        // VoIP is active over Wi-Fi: the cell's identity goes off
        TestSupport.waitFor(() -> !TestSupport.xsiActive("mobileIdentities"));
        // Kept so the wait below can tell, by identity, that the registration was replaced.
        JsonObject registration = state.getAsJsonArray("pushRegistrations").get(0).getAsJsonObject();
        // The edit runs under the XsiServer's monitor, so it cannot interleave with other code
        // that locks the same object.
        synchronized (XsiServer.get()) {
            // Turns the anywhere location back on from the server side, so the next start has to
            // switch it off again.
            state.getAsJsonObject("anywhere").getAsJsonArray("locations").get(0).getAsJsonObject().addProperty("active", true);
        }
        TestSupport.restartApp();

        Robolectric.buildActivity(LauncherActivity.class).setup();

        // Exactly one registration, and not the same object: the old one was replaced rather than
        // added to.
        TestSupport.waitFor(() -> state.getAsJsonArray("pushRegistrations").size() == 1
                && state.getAsJsonArray("pushRegistrations").get(0) != registration);
        JsonObject token = state.getAsJsonArray("pushRegistrations").get(0).getAsJsonObject()
                .getAsJsonArray("tokens").get(0).getAsJsonObject();
        // Over Wi-Fi the token subscribes to the three call events as well as MWI.
        assertEquals("[\"NEW_CALL\",\"CALL_UPD\",\"RNG_SPLSH\",\"MWI\"]", token.get("m_notificationEvents").toString());
        TestSupport.waitFor(() -> !TestSupport.xsiActive("anywhere"));
        assertFalse(TestSupport.xsiActive("mobileIdentities"));
    }

    @Test
    public void anExpiredPasswordIsChangedFirst() throws Exception {
        // An expiry of "0" days is what makes the sign-in below force a password update.
        XsiServer.get().state.getAsJsonObject("profile").addProperty("passwordExpiresDays", "0");
        HomeScreenActivity home = signInAsKim();

        UpdatePasswordFragment dialog = (UpdatePasswordFragment) home.getFragmentHelper().findFragmentByTag(UpdatePasswordFragment.TAG);
        assertFalse("a forced update can't be cancelled", dialog.isCancelable());
        View form = dialog.getView();
        ((EditText) form.findViewById(R.id.old_password)).setText(TestSupport.KIM_PASSWORD);
        ((EditText) form.findViewById(R.id.new_password)).setText("Kim-Pass-8");
        ((EditText) form.findViewById(R.id.confirm_password)).setText("Kim-Pass-9");
        // The new and confirmed passwords differ, Kim-Pass-8 against Kim-Pass-9, so the form must
        // reject them with its error text.
        form.findViewById(R.id.update_password).performClick();
        assertEquals("The new passwords are empty or don't match.",
                ((TextView) form.findViewById(R.id.password_error)).getText().toString());
        ((EditText) form.findViewById(R.id.confirm_password)).setText("Kim-Pass-8");
        form.findViewById(R.id.update_password).performClick();

        // The dialog goes away once the update succeeds.
        TestSupport.waitFor(() -> home.getFragmentHelper().findFragmentByTag(UpdatePasswordFragment.TAG) == null);
        assertEquals("Kim-Pass-8", XsiServer.get().state.get("password").getAsString());
        // the calling module's session goes on with the new password
        assertEquals("1", CallingModuleManager.getInstance().getRequestManager().getVoiceMessageSummary().get("newVM"));
        assertFalse(home.isFinishing());

        TestSupport.restartApp();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestSupport.waitFor(() -> nextStarted(launcher) != null);
        HomeScreenActivity next = Robolectric.buildActivity(HomeScreenActivity.class, nextStarted(launcher)).setup().get();
        // After a restart the stored session signs in with no update dialog, so the expiry no
        // longer applies.
        assertNull(next.getFragmentHelper().findFragmentByTag(UpdatePasswordFragment.TAG));
    }

    @Test
    public void aPasswordChangedOnTheServerEndsTheSession() throws Exception {
        HomeScreenActivity home = signInAsKim();
        // Waits for the SIP registration so the later null check shows that the sign-out removed
        // it.
        TestSupport.waitFor(() -> "kim.park@sip.example.com".equals(SipEngine.get().getRegisteredAccount()));
        // The stored password is now stale; selecting the settings tab is the step after which the
        // test expects the session to end.
        XsiServer.get().state.addProperty("password", "Changed-Elsewhere-1");

        ((BottomNavigationView) home.findViewById(R.id.home_tabs)).setSelectedItemId(R.id.tab_settings);

        TestSupport.waitFor(home::isFinishing);
        assertEquals(LauncherActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The sign-out clears the stored password and shuts down the calling module.
        assertNull(PreferenceStore.getPassword());
        assertFalse(CallingModuleManager.isInitialized());
        assertNull("calling no longer registers the phone", SipEngine.get().getRegisteredAccount());
    }

    @Test
    public void openingCallsAfterThePasswordChangedOnTheServerSignsOut() throws Exception {
        HomeScreenActivity home = signInAsKim();
        // the calling module's session has done its sign-in work
        TestSupport.waitFor(() -> TestSupport.tabTitle(home, R.id.tab_call_history).equals("Calls (1)"));
        // Both waits let the sign-in work finish first, so the sign-out follows from opening the
        // call history and not from that work.
        TestSupport.waitFor(() -> !TestSupport.notificationTexts().isEmpty());
        XsiServer.get().state.addProperty("password", "Changed-Elsewhere-1");

        ((BottomNavigationView) home.findViewById(R.id.home_tabs)).setSelectedItemId(R.id.tab_call_history);

        TestSupport.waitFor(home::isFinishing);
        assertEquals(LauncherActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
