/*
 * Robolectric tests of the dialpad that the home screen opens on after sign-in. Keys are pressed
 * by label through the dialPad rows. Calls are recognised from the "No licence for a ..." lines
 * that the CallController tag logs in this setup. The tests cover last-number recall, deleting,
 * long-press signs and voice mail, the call identity sheet, arguments that prefill and auto-dial,
 * add-call mode, the network banner and dialpad search.
 */
package org.belrito.iris.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.common.state.ConnectionState;
import com.belrito.tconnect.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.ConnectionManager;
import org.belrito.iris.testing.TestSupport;
import org.belrito.iris.util.PreferenceStore;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The dialpad as the home screen opens on it after a sign-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialpadFragmentTest {

    /**
     * The example server setup with drawn() applied, paired with native graphics mode for the
     * class.
     */
    @Rule
    public final TestSupport.Servers servers = TestSupport.Servers.example().drawn();

    private HomeScreenActivity home;
    private EditText digits;

    @Before
    public void setUp() throws Exception {
        home = TestSupport.signInToHomeScreen().get();
        digits = home.findViewById(R.id.digitsText);
    }

    /**
     * For each character, every key in every row is checked. Each key whose label starts with that
     * character is clicked, so a character with no matching key does nothing.
     */
    private static void press(View root, String keys, boolean longPress) {
        ViewGroup pad = root.findViewById(R.id.dialPad);
        for (char label : keys.toCharArray()) {
            for (int row = 0; row < pad.getChildCount(); row++) {
                ViewGroup keyRow = (ViewGroup) pad.getChildAt(row);
                for (int i = 0; i < keyRow.getChildCount(); i++) {
                    Button key = (Button) keyRow.getChildAt(i);
                    if (key.getText().charAt(0) == label) {
                        if (longPress) {
                            key.performLongClick();
                        } else {
                            key.performClick();
                        }
                    }
                }
            }
        }
    }

    private void press(String keys) {
        press(home.getWindow().getDecorView(), keys, false);
    }

    /** The addresses that calls were placed to, as the calling module logs them (no licence). */
    private static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CallController")) {
            if (item.msg.startsWith("No licence for a ")) {
                calls.add(item.msg.substring(item.msg.lastIndexOf(' ') + 1));
            }
        }
        return calls;
    }

    private void show(Fragment fragment, String tag) {
        // commitNow makes sure the fragment's view exists when this returns.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, tag).commitNow();
    }

    @Test
    public void typedDigitsAreCalledAndAnEmptyFieldRecallsTheLastNumber() throws Exception {
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(DialpadFragment.TAG));
        assertEquals("no video licence, no video button", View.GONE, home.findViewById(R.id.video_call_button).getVisibility());

        press("2025550111");
        assertEquals("2025550111", digits.getText().toString());
        home.findViewById(R.id.callbutton).performClick();

        // One call is logged with the typed digits and a toast reports the missing licence. The
        // field is cleared and the number is stored under "LastDialedNumber".
        assertEquals(List.of("2025550111"), calls());
        assertEquals("This call is not licensed.", ShadowToast.getTextOfLatestToast());
        assertEquals("", digits.getText().toString());
        assertEquals("2025550111", PreferenceStore.getString("LastDialedNumber", null));

        // With the field empty, the call button fills in the stored number instead of calling, so
        // the call count stays at 1.
        home.findViewById(R.id.callbutton).performClick();
        assertEquals("2025550111", digits.getText().toString());
        assertEquals(1, calls().size());
    }

    @Test
    public void deleteRemovesACharacterOrTheSelectionAndLongPressClears() {
        press("12*#");
        View delete = home.findViewById(R.id.deleteButton);
        delete.performClick();
        assertEquals("12*", digits.getText().toString());

        press("3456");
        // The text is now "12*3456"; selecting 1 to 3 covers "2*", so deleting leaves "13456".
        digits.setSelection(1, 3);
        delete.performClick();
        assertEquals("13456", digits.getText().toString());

        delete.performLongClick();
        assertEquals("", digits.getText().toString());
    }

    @Test
    public void longPressedKeysAddSignsAndOneCallsVoiceMail() {
        press(home.getWindow().getDecorView(), "0*#", true);
        // Long presses on 0, * and # insert "+", "," and ";".
        assertEquals("+,;", digits.getText().toString());

        // A long press on 1 inserts nothing and asks for a voice mail call instead.
        press(home.getWindow().getDecorView(), "1", true);
        assertEquals("", digits.getText().toString());
        // the calling module is asked for the voice mail call (sign-in leaves it without the profile
        // whose own number is the voice mail number, so no number is called yet)
        assertTrue(ShadowLog.getLogsForTag("CallingModuleManager").stream()
                .anyMatch(item -> item.msg.equals("Make voice mail call")));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void callFromSheetSetsTheHiddenNumberAndCallsWithTheChosenIdentity() throws Exception {
        // Waits until sign-in has loaded a call option, which reads -1 until then.
        TestSupport.waitFor(() -> ConnectionState.getDualPersonaCallOption() != -1);

        home.findViewById(R.id.menuOption).performClick();
        chooseCallOption("Hidden number");
        // Choosing "Hidden number" stores option 2, and after idling the banner names the choice.
        assertEquals(2, ConnectionState.getDualPersonaCallOption());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Calling from: Hidden number", ((TextView) home.findViewById(R.id.dual_persona)).getText().toString());

        press("2025550112");
        // A long press on the call button opens the same sheet. Picking "Business" stores option 0
        // and places the call to the typed number.
        home.findViewById(R.id.callbutton).performLongClick();
        chooseCallOption("Business");
        assertEquals(0, ConnectionState.getDualPersonaCallOption());
        assertEquals(List.of("2025550112"), calls());
    }

    private static void chooseCallOption(String label) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("Call from", ((TextView) sheet.findViewById(R.id.title)).getText().toString());
        // Idling lets the sheet's RecyclerView lay out its rows before they are searched.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = sheet.findViewById(R.id.recyclerView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(label)) {
                rows.getChildAt(i).performClick();
            }
        }
        // Choosing an option has to close the sheet.
        assertFalse(sheet.isShowing());
    }

    @Test
    public void argumentsPrefillAndAutoDialTheCleanedNumber() {
        Bundle args = new Bundle();
        args.putString("NUMBER_TO_DIAL", "+1 (202) 555-0123");
        args.putBoolean("AUTO_DIAL", true);
        DialpadFragment dialpad = new DialpadFragment();
        dialpad.setArguments(args);
        show(dialpad, DialpadFragment.TAG);

        assertEquals("+1 (202) 555-0123", ((EditText) home.findViewById(R.id.digitsText)).getText().toString());
        // The field keeps the number as given, while the call goes to it with spaces, brackets and
        // the dash removed.
        assertEquals(List.of("+12025550123"), calls());

        // back from another screen the dialpad's view is built again: the number shows, no second call
        home.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new Fragment())
                .addToBackStack(null).commit();
        home.getSupportFragmentManager().executePendingTransactions();
        home.getSupportFragmentManager().popBackStackImmediate();
        assertEquals("+1 (202) 555-0123", ((EditText) home.findViewById(R.id.digitsText)).getText().toString());
        assertEquals(List.of("+12025550123"), calls());
    }

    @Test
    public void addCallModeHandsTheNumberToTheNewCallScreen() {
        home.openNewCall();
        home.getSupportFragmentManager().executePendingTransactions();
        Fragment newCall = home.getSupportFragmentManager().findFragmentByTag(NewCallFragment.TAG);
        press(newCall.getView(), "2025550113", false);
        newCall.getView().findViewById(R.id.callbutton).performClick();
        home.getSupportFragmentManager().executePendingTransactions();

        assertEquals(List.of("2025550113"), calls());
        assertNull(home.getSupportFragmentManager().findFragmentByTag(NewCallFragment.TAG));
    }

    @Test
    public void networkBannerFollowsTheConnectionAndSearchFindsContacts() throws Exception {
        // The active network is kept so it can be restored after the banner check.
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        View banner = home.findViewById(R.id.networkError);
        // With no active network, a refresh shows the banner; putting the network back hides it
        // again.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        ConnectionManager.refresh();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
        ConnectionManager.refresh();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());

        // The search menu item opens DialpadSearchFragment. A match reads as the name, two spaces
        // and the number.
        Shadows.shadowOf(home).clickMenuItem(R.id.action_search_dialpad);
        home.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(DialpadSearchFragment.TAG));
        assertEquals("Alice Adams  5550101", TestSupport.searchContacts(home, "Alice"));

        home.getSupportFragmentManager().popBackStackImmediate();
        home.showContacts();
        home.getSupportFragmentManager().executePendingTransactions();
        // Even after the search is popped and contacts are asked for, the content frame ends up
        // holding a DialpadSearchFragment.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DialpadSearchFragment);
    }
}
