/*
 * Tests the settings tab after a sign-in with the example account: which rows the adapter lists,
 * and what tapping a row, its switch or its dialog stores in PreferenceStore, changes on the XSI
 * server or passes to the calling module. openSettings must run first, since it fills the list
 * field that adapter, titles and tap read. Rows are found by title in the adapter and scrolled
 * into view before a click, because only bound rows have a view holder. Main-looper tasks are run
 * after each step so the UI answers before the checks.
 */
package org.belrito.iris.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.PreferenceBean;
import com.belrito.android.xsilibrary.XsiServer;
import com.belrito.tconnect.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.calling.CallingModuleManager;
import org.belrito.iris.contacts.FeatureManager;
import org.belrito.iris.contacts.UserProfileManager;
import org.belrito.iris.testing.TestSupport;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceStore;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The settings tab of the home screen after a sign-in with the example account, drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesFragmentTest {

    /**
     * Each test gets fresh servers with real drawing, so the settings list lays out its rows.
     */
    @Rule
    public final TestSupport.Servers servers = TestSupport.Servers.example().drawn();

    private ActivityController<HomeScreenActivity> controller;
    private HomeScreenActivity home;
    /**
     * Null until openSettings runs; the call-forwarding test never opens the tab and never reads
     * it.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        controller = TestSupport.signInToHomeScreen();
        home = controller.get();
    }

    private void openSettings() {
        ((BottomNavigationView) home.findViewById(R.id.home_tabs)).setSelectedItemId(R.id.tab_settings);
        // Runs the tab switch's pending work so the settings fragment and its list exist.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        list = home.findViewById(R.id.recycler_view);
    }

    private PreferenceAdapter adapter() {
        return (PreferenceAdapter) list.getAdapter();
    }

    /**
     * Reads every item in the adapter, whether it is on screen or not.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter().getItemCount(); i++) {
            titles.add(adapter().getItem(i).getTitle());
        }
        return titles;
    }

    /** Taps the body of the row with the title. */
    private void tap(String title) {
        int position = titles().indexOf(title);
        // Scrolling binds the row; without it the view holder lookup below can return null for a
        // row off screen.
        list.scrollToPosition(position);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs what the click posted, such as a dialog or a fragment transaction.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsTheAccountsRowsAndNoneBehindAMissingLicence() throws Exception {
        openSettings();
        // The last dialog shown is still up while the tab loads; waiting for it to close makes the
        // row list complete.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        List<String> titles = titles();
        for (String shown : new String[] {"Calling", "Send usage analytics", "Update password", "Troubleshooting",
                "Detailed logging", "Crash reporting", "E-mail logs to support", "Notifications", "Create a test alert",
                "Chat heads", "Call controls in the notification", "Update 911 location", "Contacts", "Display by", "Sort by"}) {
            assertTrue(shown, titles.contains(shown));
        }
        // do not disturb, call forwarding and call from need licences that the server grants to no one;
        // the example configuration has no web call settings, hub or attachments server
        for (String absent : new String[] {"Do not disturb", "Call forwarding", "Call from", "Call settings", "Hub",
                "Auto download"}) {
            assertFalse(absent, titles.contains(absent));
        }
        // The calling row's summary names the current outgoing-call option.
        assertEquals("VoIP (TConnect)", adapter().findItemByTitle("Calling").getSummary());
        // The row right after the logs row is the privacy policy text, whose title ends with the
        // policy's name.
        assertTrue(adapter().getItem(titles.indexOf("E-mail logs to support") + 1).getTitle().endsWith("privacy policy."));

        tap("Calling");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The choice's position is stored as the outgoing-call option: position 1 gives 1, and the
        // default -1 would show nothing was stored.
        assertEquals(1, PreferenceStore.getInt("OUTGOING_CALL_OPTION", -1));
        assertEquals("Call back", adapter().findItemByTitle("Calling").getSummary());

        tap("Update password");
        // The password row opens its own screen as a fragment.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(UpdatePasswordFragment.TAG));
    }

    @Test
    public void doNotDisturbIsReadOnOpeningAndSwitchedOnTheServer() throws Exception {
        // Set on the server before the tab opens, so the value is read when the settings load.
        XsiServer.get().state.getAsJsonObject("callSettings").addProperty("doNotDisturb", true);
        openSettings();
        // The value read from the server is stored under "donotdisturb".
        TestSupport.waitFor(() -> PreferenceStore.getBoolean("donotdisturb", false));
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // what the row's switch runs; the row itself waits for a licence
        new FeatureManager.DoNotDisturbTask(home, false).execute();
        // Fetched once here; the wait reads the doNotDisturb field of this object.
        JsonObject callSettings = XsiServer.get().state.getAsJsonObject("callSettings");
        TestSupport.waitFor(() -> !callSettings.get("doNotDisturb").getAsBoolean());
        // The default of true makes the wait end only once false is stored.
        TestSupport.waitFor(() -> !PreferenceStore.getBoolean("donotdisturb", true));
        // The row stays out of the list whatever the stored value.
        assertNull(adapter().findItemByTitle("Do not disturb"));
    }

    @Test
    public void aSwitchRowsBodyAndItsSwitchToggleTheSetting() {
        openSettings();
        // A tap on the row's body turns crash reporting off from its starting state of on.
        tap("Crash reporting");
        PreferenceBean crash = adapter().findItemByTitle("Crash reporting");
        assertFalse(crash.isChecked());
        // Passing true as the default means a false result was truly stored.
        assertFalse(PreferenceStore.getGlobalBoolean("crash_reporting", true));
        int position = titles().indexOf("Crash reporting");
        // The row's switch shows the same state as the stored setting.
        CompoundButton toggle = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.preference_switch);
        assertFalse(toggle.isChecked());
        // A second tap on the body turns it back on.
        tap("Crash reporting");
        assertTrue(PreferenceStore.getGlobalBoolean("crash_reporting", false));

        position = titles().indexOf("Detailed logging");
        list.scrollToPosition(position);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // A click on the switch itself, not the row's body, toggles the setting too.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.preference_switch).performClick();
        assertFalse(PreferenceStore.getGlobalBoolean("enable_logging", true));
        // Turning detailed logging off is also passed to the calling module, which logs it.
        assertTrue("the calling module logs no more details", ShadowLog.getLogsForTag("CallController").stream()
                .anyMatch(item -> item.msg.endsWith("logging off")));
    }

    @Test
    public void lastNameFirstIsStoredAndShownInTheConversationsAndTheSearch() throws Exception {
        openSettings();
        tap("Display by");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertFalse(PreferenceStore.getBoolean("displayFirstNameFirst", true));
        // The row's summary follows the stored choice.
        assertEquals("Last name first", adapter().findItemByTitle("Display by").getSummary());

        home.showChats();
        TestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(MessageHistoryFragment.TAG) != null);
        ((MessageHistoryFragment) home.getSupportFragmentManager().findFragmentByTag(MessageHistoryFragment.TAG)).onRefresh();
        TestSupport.waitFor(() -> {
            TextView first = home.findViewById(R.id.message_name);
            // The first drawn name shows the surname first.
            return first != null && first.getText().toString().equals("Okafor Sam");
        });

        home.showContacts();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The contact search shows surname first as well.
        assertEquals("Adams Alice  5550101", TestSupport.searchContacts(home, "Alice"));
    }

    /** The location field of the emergency location form. */
    private static EditText locationField(AlertDialog form) {
        // The dialog's custom area holds a layout whose first child is the location field.
        ViewGroup custom = form.findViewById(android.support.v7.appcompat.R.id.custom);
        return (EditText) ((ViewGroup) custom.getChildAt(0)).getChildAt(0);
    }

    /** The ongoing call's notification; the location sync after the sign-in may show one of its own. */
    private Notification ongoingCall() {
        // Only the notification with the ongoing flag is taken; get() throws if no call
        // notification is shown.
        return Shadows.shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().filter(n -> (n.flags & Notification.FLAG_ONGOING_EVENT) != 0).findFirst().get();
    }

    @Test
    public void theCallControlsAndTheEmergencyLocationRowsDoTheirWork() throws Exception {
        openSettings();
        tap("Update 911 location");
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        locationField(form).setText("1 Main St, Springfield");
        // Cancelling the form saves nothing, so the location stays empty.
        form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a cancelled form keeps nothing", "", UserProfileManager.getInstance().getLocationInfo().getLocation());
        tap("Update 911 location");
        form = (AlertDialog) ShadowDialog.getLatestDialog();
        locationField(form).setText("1 Main St, Springfield");
        // Confirming saves the typed location to the user profile.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 Main St, Springfield", UserProfileManager.getInstance().getLocationInfo().getLocation());

        // behind the licence check a call's notification carries the end button while the row is on
        TestSupport.beginBehindTheLicenceCheck();
        // The call is placed without a licence check, so an ongoing notification is shown.
        CallingModuleManager.getInstance().makeVoiceCall("+12025550111");
        Notification ongoing = ongoingCall();
        assertEquals("End call", ongoing.actions[0].title.toString());
        // Delivers the end button's intent to the home activity, as tapping the button would; that
        // ends the call.
        controller.newIntent(Shadows.shadowOf(ongoing.actions[0].actionIntent).getSavedIntent());
        assertTrue(CallController.getInstance().getAllCalls().isEmpty());

        // The row turns the call controls in the notification off.
        tap("Call controls in the notification");
        assertFalse(AppUtils.isCallControlNotificationEnabled());
        CallingModuleManager.getInstance().makeVoiceCall("+12025550111");
        ongoing = ongoingCall();
        // With the row off, a new call's notification has no buttons at all.
        assertNull(ongoing.actions);
    }

    @Test
    public void callForwardingScreenShowsAndSetsTheServersValue() throws Exception {
        // Opens the forwarding screen directly; the settings list is never opened here.
        home.showFeatureSettings(FeatureManager.CALL_FORWARDING_ALWAYS, home.getSupportFragmentManager());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        EditText number = home.findViewById(R.id.call_forwarding_number);
        CompoundButton active = home.findViewById(R.id.call_forwarding_active);
        // The screen loads the number the server holds for the account.
        TestSupport.waitFor(() -> number.getText().toString().equals("+12025550142"));
        assertTrue(active.isChecked());

        active.setChecked(false);
        number.setText("+12025550111");
        // The server puts a new object in place of this one on a write, so keeping the old one
        // shows when the save arrives.
        JsonObject forwarding = XsiServer.get().state.getAsJsonObject("callForwardingAlways");
        home.findViewById(R.id.call_forwarding_save).performClick();
        // Compares by identity: the wait ends once the server holds a new forwarding object.
        TestSupport.waitFor(() -> forwarding != XsiServer.get().state.getAsJsonObject("callForwardingAlways"));
        assertFalse(XsiServer.get().state.getAsJsonObject("callForwardingAlways").get("active").getAsBoolean());
        // The server now holds the typed number and the switched-off state.
        assertEquals("+12025550111",
                XsiServer.get().state.getAsJsonObject("callForwardingAlways").get("phoneNumber").getAsString());
    }
}
