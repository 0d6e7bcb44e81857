/*
 * Signs in before each test, then opens the call history or voicemail list and checks the bound
 * rows against the XSI server's callLogs and voiceMails data. The list helper polls until the
 * fragment's RecyclerView has the expected number of children, and the row helpers read views
 * through their view holders. The voicemail test swipes and taps rows with real motion events
 * through touch. It then checks both the screen and the server state those clicks change.
 */
package org.belrito.iris.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.xsilibrary.XsiServer;
import com.belrito.tconnect.R;
import com.google.gson.JsonArray;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;

import java.time.Duration;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.dialer.CallHistoryFragment;
import org.belrito.iris.dialer.ContactProfileFragment;
import org.belrito.iris.dialer.VoicemailFragment;
import org.belrito.iris.testing.TestSupport;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The call history and voicemail screens as the home screen opens them after a sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryScreensTest {

    /**
     * The h2000dp qualifier gives a screen tall enough for every row to be laid out, so a list's
     * child count equals its row count.
     */
    @Rule
    public final TestSupport.Servers servers = TestSupport.Servers.example().drawn();

    /**
     * Set afresh before each test by signIn.
     */
    private HomeScreenActivity home;

    @Before
    public void signIn() throws Exception {
        home = TestSupport.signInToHomeScreen().get();
    }

    private RecyclerView list(String tag, int rows) throws Exception {
        TestSupport.waitFor(() -> {
            // The fragment's view is the RecyclerView itself; the wait needs it created and
            // holding exactly rows children.
            View view = home.getFragmentHelper().findFragmentByTag(tag).getView();
            return view != null && ((RecyclerView) view).getChildCount() == rows;
        });
        return (RecyclerView) home.getFragmentHelper().findFragmentByTag(tag).getView();
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position not laid out, so this then
        // throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static TextView text(View row, int id) {
        return row.findViewById(id);
    }

    private static int color(int colorRes) {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), colorRes);
    }

    private static JsonArray voiceMails() {
        return XsiServer.get().state.getAsJsonArray("voiceMails");
    }

    @Test
    public void callHistoryListsTheCallsAndHandsATappedRowToItsListener() throws Exception {
        // the missed call without a name comes from a number with the country code but no "+",
        // which a contact holds without the code
        Shadows.shadowOf((TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        // The third call log now comes from 12025550177, while the contact saved below holds
        // 2025550177, the same number without the leading 1.
        XsiServer.get().state.getAsJsonArray("callLogs").get(2).getAsJsonObject().addProperty("number", "12025550177");
        Contact kim = new Contact();
        kim.setContactId("k1");
        kim.setDisplayName("Kim Ito");
        kim.setNumber("2025550177");
        ContactsManager.getInstance().saveContactToDb(kim);

        home.showCallHistory();
        RecyclerView list = list(CallHistoryFragment.TAG, 4);

        assertEquals("Lee Tanaka", text(row(list, 0), R.id.full_name).getText().toString());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.callTypeIcon).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.callTypeIcon).getVisibility());
        // Row 1 is not a missed call, so its name uses the primary text color; the missed call in
        // row 2 uses the missed-calls accent.
        assertEquals(color(R.color.PrimaryContentText), text(row(list, 1), R.id.full_name).getCurrentTextColor());
        assertEquals("Kim Ito", text(row(list, 2), R.id.full_name).getText().toString());
        assertEquals(color(R.color.AccentMissedCalls), text(row(list, 2), R.id.full_name).getCurrentTextColor());
        assertEquals("+12025550113", text(row(list, 3), R.id.number).getText().toString());

        row(list, 1).performClick();

        ContactProfileFragment profile = (ContactProfileFragment) home.getFragmentHelper().findFragmentByTag(ContactProfileFragment.TAG);
        // Tapping row 1 opens the profile with that call's number as contactId.
        assertEquals("+12025550112", profile.getArguments().getString("contactId"));
    }

    /** Touches the view as a finger does: down near its right end, a move of dx to the left in steps, up. */
    private void touch(View view, int dx) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The press starts 10 pixels inside the right edge, at the view's vertical middle, so a
        // left swipe has room to travel.
        float x = at[0] + view.getWidth() - 10;
        float y = at[1] + view.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        // With dx 400 the moves go to x-40, x-80 and so on to x-400, 10 ms apart, and the up lands
        // at x-400 at 120 ms. With dx 0 the loop is skipped and the press becomes a tap.
        for (int step = 1; step <= 10 && dx != 0; step++) {
            home.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE, x - dx * step / 10f, y, 0));
        }
        home.dispatchTouchEvent(MotionEvent.obtain(start, start + 120, MotionEvent.ACTION_UP, x - dx, y, 0));
        // Runs the main looper for a second so the swipe settles and the click is handled before
        // the caller checks.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void voicemailPlaysPausesMarksNewAndDeletes() throws Exception {
        assertFalse("no voice-mail licence, no voicemail tab", ((BottomNavigationView) home.findViewById(R.id.home_tabs))
                .getMenu().findItem(R.id.tab_voicemail).isVisible());
        // behind the licence check: the voicemail screen
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // commitNow attaches the fragment at once, reaching the screen without the hidden tab.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new VoicemailFragment(),
                VoicemailFragment.TAG).commitNow();
        RecyclerView swiped = list(VoicemailFragment.TAG, 2);

        // a left swipe uncovers Delete and Profile, one row at a time
        touch(row(swiped, 1), 400);
        assertEquals(SwipeLayout.Status.Open, ((SwipeLayout) row(swiped, 1).findViewById(R.id.swipe)).getOpenStatus());
        touch(row(swiped, 0), 400);
        assertEquals(SwipeLayout.Status.Open, ((SwipeLayout) row(swiped, 0).findViewById(R.id.swipe)).getOpenStatus());
        // Opening row 0 closes row 1 again, so only one row is open at a time.
        assertEquals(SwipeLayout.Status.Close, ((SwipeLayout) row(swiped, 1).findViewById(R.id.swipe)).getOpenStatus());
        row(swiped, 0).findViewById(R.id.swipeProfile).performClick();
        assertEquals("+12025550112", ((ContactProfileFragment) home.getFragmentHelper()
                .findFragmentByTag(ContactProfileFragment.TAG)).getArguments().getString("contactId"));
        // Back on the voicemail screen, the list and its adapter are looked up again instead of
        // reusing the earlier reference.
        home.getSupportFragmentManager().popBackStackImmediate();
        RecyclerView list = list(VoicemailFragment.TAG, 2);
        VoicemailAdapter adapter = (VoicemailAdapter) list.getAdapter();

        assertEquals("Sam Okafor", text(row(list, 0), R.id.voicemail_username_textView).getText().toString());
        assertEquals(color(R.color.AccentUnread), text(row(list, 0), R.id.voicemail_username_textView).getCurrentTextColor());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.urgent).getVisibility());
        assertEquals("+1 202-555-0113 \u21e2 +1 202-555-0100", text(row(list, 1), R.id.voicemail_number_text_view).getText().toString());
        assertEquals("0:01", text(row(list, 1), R.id.voicemail_duration).getText().toString());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.confidential).getVisibility());

        // A touch with dx 0 is a tap, which expands row 0. The wait also needs pending adapter
        // updates applied so the expanded row is the one read.
        touch(row(list, 0), 0);
        TestSupport.waitFor(() -> !list.hasPendingAdapterUpdates()
                && row(list, 0).findViewById(R.id.expandItem).getVisibility() == View.VISIBLE);
        row(list, 0).findViewById(R.id.voicemail_play_pause_button).performClick();
        // Playing marks the first voicemail read on the server, and the wait checks both
        // conditions.
        TestSupport.waitFor(() -> adapter.isPlaying() && voiceMails().get(0).getAsJsonObject().get("read").getAsBoolean());
        assertTrue(row(list, 0).findViewById(R.id.voicemail_play_pause_button).isSelected());
        row(list, 0).findViewById(R.id.voicemail_play_pause_button).performClick();
        assertFalse(adapter.isPlaying());
        // the speaker on is not playing
        row(list, 0).findViewById(R.id.voicemail_speaker_layout).performClick();
        assertTrue(adapter.getAudioManager().isSpeakerphoneOn());
        assertFalse(adapter.isPlaying());

        row(list, 0).findViewById(R.id.voicemail_mark_new_layout).performClick();
        // Mark new sets read back to false on the server.
        TestSupport.waitFor(() -> !voiceMails().get(0).getAsJsonObject().get("read").getAsBoolean());

        row(list, 0).findViewById(R.id.voicemail_delete_layout).performClick();
        // Deleting removes the first entry, leaving v2 on the server and one row, now Ana Novak,
        // in the list.
        TestSupport.waitFor(() -> voiceMails().size() == 1 && list.getChildCount() == 1);
        assertEquals("v2", voiceMails().get(0).getAsJsonObject().get("id").getAsString());
        assertEquals("Ana Novak", text(row(list, 0), R.id.voicemail_username_textView).getText().toString());
        // without a voicemail licence the tab shows no count
        assertEquals("Voicemail", TestSupport.tabTitle(home, R.id.tab_voicemail));
    }
}
