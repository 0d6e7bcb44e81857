/*
 * Tests the conversation list on the home screen against the UMS server's history: each test first
 * pulls to refresh and waits for the rows, then works a row's buttons, the toolbar or the
 * new-message form and checks the rows, the unread counts and the server. Rows are read from the
 * views the list has laid out, keyed by contact name in display order. A fetch counts as done only
 * once MessageCountManager reports a change whose URI ends in "/server". The result is the rows
 * map's toString, compared as one string.
 */
package org.belrito.iris.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.ContentObserver;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.tconnect.R;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.MessageCountManager;
import org.belrito.iris.testing.TestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The conversations tab after a sign-in, with the user's history in the UMS stand-in
 * (stubs/ums-messages.json: Lee Tanaka with two unread messages, Sam Okafor with one).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageHistoryFragmentTest {

    /**
     * The user id that MessageCountManager keys the unread count of the first contact's
     * conversation by.
     */
    private static final String LEE = "lee.tanaka@example.com";

    /**
     * Starts the example account's servers for each test and turns on real drawing, so rows are
     * laid out and their child views exist.
     */
    @Rule
    public final TestSupport.Servers servers = TestSupport.Servers.example().drawn();

    /**
     * Kept so tearDown can take the same activity through its lifecycle to the end.
     */
    private ActivityController<HomeScreenActivity> controller;
    private HomeScreenActivity home;

    @Before
    public void setUp() throws Exception {
        // Signs in through the sign-in screen, so every test begins with a fresh home screen.
        controller = TestSupport.signInToHomeScreen();
        home = controller.get();
        home.showChats();
        // The fragment is added after showChats returns; the null check stops screen() from
        // failing before it is attached.
        TestSupport.waitFor(() -> screen() != null && screen().getView() != null);
    }

    @After
    public void tearDown() {
        // the screens stop hearing of the network (whose news would fetch the history into the next test's app)
        controller.pause().stop().destroy();
    }

    private MessageHistoryFragment screen() {
        return (MessageHistoryFragment) home.getSupportFragmentManager().findFragmentByTag(MessageHistoryFragment.TAG);
    }

    private RecyclerView list() {
        // The list widget wraps a RecyclerView, and the rows are the inner view's children.
        return ((SuperRecyclerView) screen().getView().findViewById(R.id.mesgHistoryListView)).getRecyclerView();
    }

    /** The rows shown: each contact's name and its unread count ("" for none). */
    private Map<String, String> rows() {
        RecyclerView list = list();
        // A LinkedHashMap keeps the display order, so toString gives strings such as BOTH_UNREAD
        // in the order shown.
        Map<String, String> rows = new LinkedHashMap<>();
        // Only laid-out children are counted, so rows scrolled out of view never appear here.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView unread = row.findViewById(R.id.unreadcount);
            // Hidden rows are skipped; a hidden unread label turns into "", which is how a
            // conversation with nothing unread reads.
            if (row.getVisibility() == View.VISIBLE) {
                rows.put(((TextView) row.findViewById(R.id.message_name)).getText().toString(),
                        unread.getVisibility() == View.VISIBLE ? unread.getText().toString() : "");
            }
        }
        return rows;
    }

    private View row(String name) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches on the exact name text, visible or not, and returns the first such row.
            if (((TextView) list.getChildAt(i).findViewById(R.id.message_name)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists the rows that are shown, to help tell a wrong name from a row
        // that never arrived.
        throw new AssertionError("no row " + name + " in " + rows());
    }

    private void waitForRows(String expected) throws Exception {
        try {
            // The check repeats until it passes or time runs out; screen().getView() is tested
            // first because the view is missing while the fragment is rebuilt.
            TestSupport.waitFor(() -> screen().getView() != null && rows().toString().equals(expected));
        } catch (AssertionError e) {
            // waitFor fails with an AssertionError; it is caught here so the failure reports the
            // expected and actual rows instead.
            assertEquals(expected, rows().toString());
        }
    }

    /** Does what fetches the history from UMS, then waits for that fetch and the rows. */
    private void fetchAfter(Runnable action, String expected) throws Exception {
        // Set from the observer's thread and read by the waiting loop, hence an atomic value.
        AtomicBoolean fetched = new AtomicBoolean();
        // Registered before the action runs, so a change that arrives straight away is still seen.
        MessageCountManager.getInstance().registerObserver("test", new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // compareAndSet from false makes the flag latch: a local change with another URI
                // leaves it false, while a "/server" change sets it true, and later changes can't
                // reset it.
                fetched.compareAndSet(false, uri.toString().endsWith("/server"));
            }
        });
        action.run();
        TestSupport.waitFor(fetched::get);
        waitForRows(expected);
    }

    /** Pulls the list to refresh and waits for the history from UMS and the rows. */
    private void pullToRefresh(String expected) throws Exception {
        // onRefresh is what pulling the list down calls.
        fetchAfter(screen()::onRefresh, expected);
    }

    /**
     * The rows after a fetch: the second contact with one unread message listed first, the first
     * contact with two after.
     */
    private static final String BOTH_UNREAD = "{Sam Okafor=1, Lee Tanaka=2}";

    @Test
    public void pullToRefreshListsTheConversationsWithTheirUnreadCountsAndDrawsThem() throws Exception {
        pullToRefresh(BOTH_UNREAD);
        // Three is the sum of the two conversations' counts, 2 + 1.
        assertEquals(3, MessageCountManager.getInstance().getTotalUnreadCount());
        TextView badge = screen().getView().findViewById(R.id.toolbar_unread_badge);
        assertTrue("the badge shows on the toolbar", badge.isShown());
        // The toolbar badge reads 2 while the total unread count is 3.
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void openingAConversationMarksItReadOnUmsAndShowsItsMessages() throws Exception {
        pullToRefresh(BOTH_UNREAD);
        row("Lee Tanaka").performClick();
        // Opening a conversation loads its messages; the wait ends once the list holds all four of
        // them.
        TestSupport.waitFor(() -> {
            ListView messages = home.findViewById(R.id.conversation_messages);
            return messages != null && messages.getCount() == 4;
        });
        ListView messages = home.findViewById(R.id.conversation_messages);
        assertEquals("Lee Tanaka: Are we still on for the demo?", messages.getAdapter().getItem(0));
        assertEquals("You: Yes, at three.", messages.getAdapter().getItem(1));
        // Opening the conversation has cleared its unread count here.
        assertEquals(0, MessageCountManager.getInstance().getUnreadCount(LEE));

        // Goes back to the conversations, which rebuilds the fragment's view, so the wait below
        // checks for it.
        home.getSupportFragmentManager().popBackStackImmediate();
        TestSupport.waitFor(() -> screen().getView() != null);
        // A new fetch still shows no unread for the opened conversation, so the read state reached
        // the server too.
        pullToRefresh("{Sam Okafor=1, Lee Tanaka=}");
    }

    @Test
    public void deleteRemovesTheConversationHereAndOnUmsAndTheLastLeavesTheEmptyView() throws Exception {
        pullToRefresh(BOTH_UNREAD);
        // The delete button sits in the row's swipe menu; clicking it works without a swipe.
        row("Sam Okafor").findViewById(R.id.swipeDelete).performClick();
        // The row goes from the local list without a fetch.
        waitForRows("{Lee Tanaka=2}");
        // A fetch from the server brings the deleted conversation back no more.
        pullToRefresh("{Lee Tanaka=2}");

        row("Lee Tanaka").findViewById(R.id.swipeDelete).performClick();
        View empty = screen().getView().findViewById(R.id.nothingView);
        // Deleting the last conversation shows the empty view in place of the list.
        TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE && rows().isEmpty());
    }

    @Test
    public void moreMenuMarksOneReadAndTheToolbarMenuMarksAllRead() throws Exception {
        pullToRefresh(BOTH_UNREAD);
        row("Lee Tanaka").findViewById(R.id.swipeMore).performClick();
        // The swipe menu's more button opens a list dialog of menu items.
        AlertDialog more = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = more.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
        }
        // Only the profile and mark-read items show; the call item is hidden without the licence.
        assertEquals("no room calls without a room licence", List.of("Profile", "Mark read"), titles);
        // Position 1 is "Mark read", by the titles checked above.
        items.performItemClick(null, 1, 0);
        waitForRows("{Sam Okafor=1, Lee Tanaka=}");

        Toolbar toolbar = screen().getView().findViewById(R.id.screen_toolbar);
        // The toolbar's mark action must be visible for the menu to run it as a user could.
        assertTrue(toolbar.getMenu().findItem(R.id.action_mark).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_mark, 0);
        // Every conversation now has no unread count.
        waitForRows("{Sam Okafor=, Lee Tanaka=}");
        assertEquals(0, MessageCountManager.getInstance().getTotalUnreadCount());
    }

    @Test
    public void searchFiltersTheConversationsByName() throws Exception {
        pullToRefresh(BOTH_UNREAD);
        Toolbar toolbar = screen().getView().findViewById(R.id.screen_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // A lower-case part of one contact's surname is enough to keep that row and drop the
        // other.
        search.setQuery("okafor", false);
        waitForRows("{Sam Okafor=1}");
        // Clearing the query brings back every conversation in the same order.
        search.setQuery("", false);
        waitForRows(BOTH_UNREAD);
    }

    @Test
    public void callButtonOfARowCallsTheContactThroughTheCallingModule() throws Exception {
        pullToRefresh(BOTH_UNREAD);
        row("Lee Tanaka").findViewById(R.id.swipeCall).performClick();
        // The account has no voice-call licence, so the calling module only logs a refusal naming
        // the row's number, and that log line shows the call was passed on.
        assertTrue(ShadowLog.getLogsForTag("CallController").stream()
                .anyMatch(item -> item.msg.equals("No licence for a voice call to +12025550111")));
    }

    @Test
    public void newMessageButtonSendsAChatThroughUms() throws Exception {
        // The floating button opens the new-message form.
        screen().getView().findViewById(R.id.fab_image_button).performClick();
        // Runs the pending fragment transaction, so the form's fragment and view can be found
        // straight away.
        home.getSupportFragmentManager().executePendingTransactions();
        View form = home.getSupportFragmentManager().findFragmentByTag(NewMessageFragment.TAG).getView();
        ((EditText) form.findViewById(R.id.message_recipients)).setText("ana.novak@example.com");
        ((EditText) form.findViewById(R.id.message_text)).setText("Lunch at noon?");
        // the history that the sent message brings, Ana's new conversation with the others
        fetchAfter(form.findViewById(R.id.message_send)::performClick, "{Ana Novak=, Sam Okafor=1, Lee Tanaka=2}");
        // The new conversation's row shows the text just sent as its latest message.
        assertEquals("Lunch at noon?", ((TextView) row("Ana Novak").findViewById(R.id.message_body)).getText().toString());
    }
}
