/*
 * Checks outgoing calls and call events from a home screen signed in as the KIM account, acting as
 * a user would. selectTab switches bottom tabs; dial types digits on the dial pad and presses
 * call; callingOptions opens Settings > Calling and reads its choices; tapCallScreenButton clicks
 * a labelled button on the call dialog. Results are read from the XSI server's JSON state,
 * SipEngine's call list, toasts, logs and views. Every UI step idles the main looper, so work the
 * app posts to the main thread has run before the next check.
 */
package org.belrito.iris.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.XsiServer;
import com.belrito.push.PushService;
import com.belrito.sip.SipEngine;
import com.belrito.tconnect.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.dialer.NewCallFragment;
import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.testing.TestSupport;
import org.belrito.iris.util.PreferenceStore;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

/** Calls from the home screen after Kim Park signs in: by the calling option, the call screen, pushes, deep links. */
@RunWith(RobolectricTestRunner.class)
public class CallingFromTheHomeScreenTest {

    /**
     * Servers.kim() supplies the account data the assertions use, such as KIM_PHONE as the
     * callback number.
     */
    @Rule
    public final TestSupport.Servers servers = TestSupport.Servers.kim();

    /**
     * Kept so that deep links can be delivered to the running activity through newIntent.
     */
    private ActivityController<HomeScreenActivity> controller;
    private HomeScreenActivity home;

    @Before
    public void signIn() throws Exception {
        controller = TestSupport.signInToHomeScreen(TestSupport.KIM, TestSupport.KIM_PASSWORD);
        home = controller.get();
    }

    private static void idle() {
        // Runs only the main-looper tasks due now; delayed tasks wait for idleFor, which the
        // call-timer checks use to move the clock.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private void selectTab(int tab) {
        ((BottomNavigationView) home.findViewById(R.id.home_tabs)).setSelectedItemId(tab);
        idle();
    }

    private void dial(String number) {
        selectTab(R.id.tab_dialpad);
        ViewGroup pad = home.findViewById(R.id.dialPad);
        // Only the first character of each button's text is compared to the digit, so any text
        // after it is ignored. Every button in every row is checked, and every match is clicked.
        // The cast assumes each child of a pad row is a Button.
        for (char digit : number.toCharArray()) {
            for (int row = 0; row < pad.getChildCount(); row++) {
                ViewGroup keys = (ViewGroup) pad.getChildAt(row);
                for (int i = 0; i < keys.getChildCount(); i++) {
                    if (((Button) keys.getChildAt(i)).getText().charAt(0) == digit) {
                        keys.getChildAt(i).performClick();
                    }
                }
            }
        }
        // The call button is pressed only after all digits are typed, so the dialled number is the
        // whole string.
        home.findViewById(R.id.callbutton).performClick();
        idle();
    }

    /** Opens Settings > Calling and returns the options it offers. */
    private List<String> callingOptions() throws Exception {
        selectTab(R.id.tab_settings);
        // Waits until the latest dialog has closed, so the dialog read below is the one the
        // Calling item opens and not one left from the tab change.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        RecyclerView list = home.findViewById(R.id.recycler_view);
        PreferenceAdapter settings = (PreferenceAdapter) list.getAdapter();
        // The settings list is searched by title instead of position, so the test keeps working if
        // items are added or reordered.
        for (int i = 0; i < settings.getItemCount(); i++) {
            if ("Calling".equals(settings.getItem(i).getTitle())) {
                // findViewHolderForAdapterPosition returns null for an item that is not laid out,
                // hence the scroll and the idle before clicking.
                list.scrollToPosition(i);
                idle();
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        // The options are read in dialog order, which the tests compare against exact lists.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < choices.getCount(); i++) {
            labels.add(choices.getItemAtPosition(i).toString());
        }
        return labels;
    }

    private void chooseCallingOption(String label) throws Exception {
        List<String> options = callingOptions();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, options.indexOf(label), 0);
        idle();
    }

    @Test
    public void aDialpadCallGoesByTheChosenCallingOption() throws Exception {
        // All four options are offered with the sign-in configuration. callingOptions leaves its
        // dialog open, so it is dismissed before chooseCallingOption opens it again.
        assertEquals(List.of("Call-through", "Call back", "This phone", "VoIP (TConnect)"), callingOptions());
        ShadowDialog.getLatestDialog().dismiss();
        chooseCallingOption("Call back");
        // With "Call back" chosen, the dial becomes a callback request on the XSI server, not a
        // SIP call. The request records KIM_PHONE as the number to ring and the dialled digits as
        // the target.
        dial("3125550161");
        JsonObject state = XsiServer.get().state;
        // The callBacks array exists only once the first request has arrived, so its presence is
        // what the test waits for.
        TestSupport.waitFor(() -> state.has("callBacks"));
        assertEquals("{\"callBackNumber\":\"" + TestSupport.KIM_PHONE + "\",\"number\":\"3125550161\"}",
                state.getAsJsonArray("callBacks").get(0).toString());

        chooseCallingOption("VoIP (TConnect)");
        dial("3125550162");
        // The count of one callback afterwards shows that a refused VoIP call does not fall back
        // to a callback.
        assertEquals("This call is not licensed.", ShadowToast.getTextOfLatestToast());
        assertTrue(SipEngine.get().getCalls().isEmpty());
        assertEquals(1, state.getAsJsonArray("callBacks").size());

        // The new configuration turns off call-through and callback, makes native dialling the
        // default and enables VoIP. Persister's false argument reads it in non-strict mode, so
        // parts of the schema it leaves out are not required.
        ConfigManager.getInstance().setConfigDetails(new Persister().read(ConfigDetailsBean.class,
                "<config><services><dialing><callthrough>false</callthrough><callback>false</callback>"
                        + "<default>native</default></dialing><calls><voip-mode enabled=\"true\"/></calls></services></config>", false));
        // Without removing the stored choice, the VoIP option picked above would stay checked
        // instead of the configuration's default.
        PreferenceStore.remove("OUTGOING_CALL_OPTION");
        // With two kinds of dialling switched off, only two options remain, and "This phone" at
        // index 0 matches the native default.
        assertEquals(List.of("This phone", "VoIP (TConnect)"), callingOptions());
        assertEquals("the configuration's default is checked", 0,
                ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
    }

    private DialogFragment callScreen() {
        // Returns null once the call screen has been removed, which the end-of-call check relies
        // on.
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("calldialogfragment");
    }

    private void tapCallScreenButton(String label) {
        // Assumes the call screen's root is a ViewGroup with its buttons as direct children. Every
        // button whose label matches is clicked, then the looper is idled.
        ViewGroup buttons = (ViewGroup) callScreen().getView();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i) instanceof Button && ((Button) buttons.getChildAt(i)).getText().toString().equals(label)) {
                buttons.getChildAt(i).performClick();
            }
        }
        idle();
    }

    @Test
    public void behindTheLicenceCheckACallShowsItsBarTakesDigitsAddsACallAndEnds() throws Exception {
        TestSupport.beginBehindTheLicenceCheck();
        // The test waits until SipEngine reports the registered account, so the dial below yields
        // a real SipCall instead of a licence refusal.
        TestSupport.waitFor(() -> "kim.park@sip.example.com".equals(SipEngine.get().getRegisteredAccount()));

        dial("3125550161");
        SipEngine.SipCall call = SipEngine.get().getCalls().get(0);
        assertEquals("3125550161", call.getAddress());
        TextView callBar = home.findViewById(R.id.call_bar);
        assertEquals(View.VISIBLE, callBar.getVisibility());
        // The bar shows the address and the elapsed time as mm:ss. Two seconds of looper time turn
        // 00:00 into 00:02, which shows the timer runs on the main looper's clock.
        assertEquals("3125550161 00:00", callBar.getText().toString());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("3125550161 00:02", callBar.getText().toString());

        tapCallScreenButton("Keypad");
        DialogFragment keypad = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("DialPadDialogFragment");
        ViewGroup keys = (ViewGroup) keypad.getView();
        // The assertion shows child 4 of the keypad sends 5 and child 11 sends #, and that getDtmf
        // keeps the tones in the order sent.
        keys.getChildAt(4).performClick();
        keys.getChildAt(11).performClick();
        assertEquals("5#", call.getDtmf());

        tapCallScreenButton("Add call");
        // Transactions commit later, so they are run now before the fragment is looked up by tag.
        home.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(NewCallFragment.TAG));
        assertFalse(callScreen().getDialog().isShowing());
        // Going back removes NewCallFragment and shows the hidden call dialog again; it was
        // hidden, not closed.
        home.onBackPressed();
        idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag(NewCallFragment.TAG));
        assertTrue(callScreen().getDialog().isShowing());

        tapCallScreenButton("End call");
        // The call ends at once, but the bar and the call screen stay for a moment: they are gone
        // only after another second of looper time.
        assertEquals(SipEngine.State.ENDED, call.getState());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, callBar.getVisibility());
        assertNull(callScreen());
    }

    /** The voicemail count that the tab shows once voice mail is licensed. */
    private static int voiceMailCount() throws Exception {
        // Reads a private field by name through reflection, so renaming voiceMailCount breaks this
        // test only when it runs.
        Field count = CallingModuleManager.class.getDeclaredField("voiceMailCount");
        count.setAccessible(true);
        return (int) count.get(CallingModuleManager.getInstance());
    }

    @Test
    public void pushesOfTheRegisteredEventsUpdateTheCounts() throws Exception {
        // The push token saved at sign-in is the address the pushes below are sent to.
        String token = PreferenceStore.getSecureString("KEY_GCM_TOKEN", null);
        JsonObject state = XsiServer.get().state;
        // A second voice mail on the server makes the count of 2 announced by the push match what
        // the server holds.
        synchronized (XsiServer.get()) {
            JsonObject voiceMail = new JsonObject();
            voiceMail.addProperty("id", "kv2");
            voiceMail.addProperty("number", "+13125550162");
            voiceMail.addProperty("time", Instant.now().toString());
            state.getAsJsonArray("voiceMails").add(voiceMail);
        }
        assertFalse("a token the service never issued reaches no one", PushService.send("no-such-token", Map.of("event", "MWI")));
        // The newVM value in the MWI push is the count the manager ends up holding.
        assertTrue(PushService.send(token, Map.of("event", "MWI", "newVM", "2")));
        TestSupport.waitFor(() -> voiceMailCount() == 2);

        synchronized (XsiServer.get()) {
            JsonObject missed = new JsonObject();
            missed.addProperty("id", "k3");
            missed.addProperty("type", "missed");
            missed.addProperty("number", "+13125550162");
            missed.addProperty("time", Instant.now().toString());
            state.getAsJsonArray("callLogs").add(missed);
        }
        PushService.send(token, Map.of("event", "CALL_UPD"));
        PushService.send(token, Map.of("event", "NEW_CALL"));
        // Both pushes reach the app, and the tab title then shows a count of missed calls in
        // brackets.
        TestSupport.waitFor(() -> TestSupport.tabTitle(home, R.id.tab_call_history).equals("Calls (2)"));

        selectTab(R.id.tab_call_history);
        // Opening the call history clears the count from the tab title.
        TestSupport.waitFor(() -> TestSupport.tabTitle(home, R.id.tab_call_history).equals("Calls"));
    }

    @Test
    public void aDeepLinkPlacesTheCallItNames() throws Exception {
        // A callback link with no recipients places nothing: after both links only one callback
        // exists.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tconnect://callback")));
        // Of two comma-separated recipients, only the first becomes a callback.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tconnect://callback?recipients=%2B13125550162,%2B13125550161")));
        JsonObject state = XsiServer.get().state;
        TestSupport.waitFor(() -> state.has("callBacks"));
        JsonArray callBacks = state.getAsJsonArray("callBacks");
        assertEquals(1, callBacks.size());
        assertEquals("+13125550162", callBacks.get(0).getAsJsonObject().get("number").getAsString());
        // a plain "+" as a user types it
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tconnect://callback?recipients=+13125550411")));
        // The leading plus typed without encoding is kept in the number sent to the server.
        TestSupport.waitFor(() -> callBacks.size() == 2);
        assertEquals("+13125550411", callBacks.get(1).getAsJsonObject().get("number").getAsString());

        // Both VoIP links are refused by the licence check. The log lines show the number with its
        // tel: prefix removed and its %2B decoded.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tconnect://callvoip?recipients=tel:%2B13125550161")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tconnect://callvoipvideo?recipients=tel:%2B13125550162")));
        idle();
        assertEquals("This call is not licensed.", ShadowToast.getTextOfLatestToast());
        List<String> refused = new ArrayList<>();
        // Collects every message logged under the CallController tag, so the assertion holds
        // whatever the order of the two refusals.
        ShadowLog.getLogsForTag("CallController").forEach(item -> refused.add(item.msg));
        assertTrue(refused.toString(), refused.containsAll(List.of("No licence for a voice call to +13125550161",
                "No licence for a video call to +13125550162")));
    }

    @Test
    public void theCallFromSheetListsThePersonalNumberOfAnActiveMobility() throws Exception {
        // the location sync after the push registration reads the mobility
        TestSupport.waitFor(() -> TestSupport.xsiActive("anywhere"));

        selectTab(R.id.tab_dialpad);
        // The menu opens a sheet listing the identities to call from; "Personal" appears only
        // because the mobility is active.
        home.findViewById(R.id.menuOption).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView rows = sheet.findViewById(R.id.recyclerView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Assumes each row of the sheet is a TextView.
            labels.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        assertEquals(List.of("Business", "Personal", "Hidden number"), labels);
    }
}
