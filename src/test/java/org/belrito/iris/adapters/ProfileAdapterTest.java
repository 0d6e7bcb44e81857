/*
 * Drives the contact profile screen end to end under Robolectric. Each test signs in with contact
 * storage and presence seeded through the servers rule, then opens ContactProfileFragment through
 * the home screen. It then reads or clicks rows of the fragment's RecyclerView: open() waits for
 * the list to fill, row() finds a detail row by its title, and text() reads a TextView by id. The
 * tall h2000dp qualifier keeps every row laid out, because a RecyclerView only has child views for
 * the items on screen. PresenceManager is a shared singleton, so it is reset around every test to
 * keep one test's presence out of the next.
 */
package org.belrito.iris.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.xsilibrary.XsiServer;
import com.belrito.sip.SipEngine;
import com.belrito.tconnect.R;
import com.google.gson.JsonParser;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.CallRoomManager;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.PresenceManager;
import org.belrito.iris.dialer.ContactProfileFragment;
import org.belrito.iris.dialer.NewMessageFragment;
import org.belrito.iris.testing.TestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The profile screen as the home screen opens it after a sign-in, for a contact id that a conversation or a search result hands it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ProfileAdapterTest {

    /**
     * SAM is not in STORAGE, so its profile is built from other sources and it serves as the
     * directory user in the tests below.
     */
    private static final String SAM = "sam.okafor@example.com";
    /**
     * LEE is the jid of the single contact in STORAGE, the one the favourite and group checks rely
     * on.
     */
    private static final String LEE = "lee.tanaka@example.com";
    /** The user's contact storage: Lee, a favourite in the group Team. */
    private static final String STORAGE = "<addressbook timestamp=\"t0\"><contacts><contact id=\"p1\">"
            + "<display_name>Lee Tanaka</display_name><first_name>Lee</first_name><last_name>Tanaka</last_name>"
            + "<communication type=\"jid\">" + LEE + "</communication></contact></contacts>"
            + "<groups><group q=\"0\" display_name=\"Team\" id=\"g1\"><member id=\"p1\"/></group></groups>"
            + "<favourites><favourite q=\"0\" id=\"p1\"/></favourites></addressbook>";

    /**
     * Servers.example() selects the account and server data that the assertions below expect, such
     * as the numbers and name shown for SAM.
     */
    @Rule
    public final TestSupport.Servers servers = TestSupport.Servers.example();

    /**
     * Set in signIn and used both to open profiles and to look up the fragments a click brings up.
     */
    private HomeScreenActivity home;

    @Before
    public void signIn() throws Exception {
        // Cleared before anything is seeded, so presence kept in the singleton by an earlier test
        // cannot appear in this one.
        PresenceManager.getInstance().reset();
        // The sign-in reads this as the user's contact storage at timestamp t0.
        servers.ums("contactstorage?timestamp=t0", TestSupport.USER, STORAGE);
        // This presence is shown later as the header's "Away" text.
        servers.ums("presence", SAM, "{\"show\":\"away\",\"priority\":0}");
        home = TestSupport.signInToHomeScreen().get();
        // Opening a profile before the storage is stored would show favourite and group rows in
        // their empty state, so the test blocks until LEE counts as a favourite.
        TestSupport.waitFor(() -> ContactsManager.getInstance().isFavoriteContactByImpId(LEE));
    }

    @After
    public void tearDown() {
        PresenceManager.getInstance().reset();
    }

    /**
     * Takes either a jid or a bare phone number, because the mode tests below open profiles both
     * ways under the same "contactId" key.
     */
    private RecyclerView open(String contactId) throws Exception {
        Bundle args = new Bundle();
        args.putString("contactId", contactId);
        ContactProfileFragment profile = home.openContactProfile(args);
        // The fragment fills its list after it appears, so the test polls. More than three
        // children means the header and some detail rows are bound. The casts assume the
        // fragment's root view is the RecyclerView itself.
        TestSupport.waitFor(() -> profile.getView() != null && ((RecyclerView) profile.getView()).getChildCount() > 3);
        return (RecyclerView) profile.getView();
    }

    /** The detail row whose title reads so, or null. */
    private static View row(RecyclerView list, String title) {
        // Only laid-out children are scanned, so a row scrolled off screen would return null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleText = list.getChildAt(i).findViewById(R.id.title);
            // Children without a title view, such as the header, are skipped, and the first row
            // whose title matches wins.
            if (titleText != null && title.equals(titleText.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        // The search runs downward from the given view, so passing the whole list reads the first
        // view with that id, for example the header's presence text.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheHeaderWithPresenceAndTheNumbers() throws Exception {
        RecyclerView list = open(SAM);

        // Presence arrives after the list is first bound, so the test waits for the seeded "away"
        // to show as "Away" before checking the other rows.
        TestSupport.waitFor(() -> "Away".equals(text(list, R.id.presence)));
        assertEquals("Sam Okafor", text(list, R.id.userName));
        assertEquals(View.VISIBLE, list.findViewById(R.id.presence_icon).getVisibility());
        // Each number row is found by its title, so the order of rows in the list does not matter.
        assertEquals("+12025550112", text(row(list, "Work"), R.id.value));
        assertEquals("112", text(row(list, "Extension"), R.id.value));
        assertEquals("+12025550162", text(row(list, "Mobile"), R.id.value));
        assertEquals(SAM, text(row(list, "E-mail"), R.id.value));

        // The chat shortcut should open a new message already addressed to the profile's jid.
        list.findViewById(R.id.shortcut_chat_layout).performClick();
        // The fragment transaction commits later on the main thread, so the test polls for the tag
        // instead of reading it at once.
        TestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(NewMessageFragment.TAG) != null);
        assertEquals(SAM, ((TextView) home.getSupportFragmentManager().findFragmentByTag(NewMessageFragment.TAG)
                .getView().findViewById(R.id.message_recipients)).getText().toString());
    }

    @Test
    public void callButtonOfANumberPlacesTheCallUpToItsLicenceCheck() throws Exception {
        View mobile = row(open(SAM), "Mobile");
        assertEquals(View.VISIBLE, mobile.findViewById(R.id.profile_call).getVisibility());

        mobile.findViewById(R.id.profile_call).performClick();

        // the XSI stand-in grants no licence, so the calling controller stops the call there
        assertEquals("This call is not licensed.", ShadowToast.getTextOfLatestToast());
        // An empty call list shows the refusal happens before SipEngine is asked for any call.
        assertTrue(SipEngine.get().getCalls().isEmpty());
    }

    @Test
    public void displayModesHideWhatTheyHide() throws Exception {
        // mode 2, a directory user: no video without a video licence, no SMS without a gateway
        RecyclerView list = open(SAM);
        // The video button is hidden per number row, not only in the header.
        assertEquals(View.GONE, row(list, "Work").findViewById(R.id.profile_video_call).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.shortcut_sms_root_layout).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.presence_root).getVisibility());
        // Joining flips the label to "Leave room" and records the room in CallRoomManager; the
        // second click must flip the label back.
        list.findViewById(R.id.shortcut_joinroom_layout).performClick();
        TestSupport.waitFor(() -> "Leave room".equals(text(list, R.id.join_my_room)));
        assertTrue(CallRoomManager.getInstance().isRoomJoined(SAM));
        list.findViewById(R.id.shortcut_joinroom_layout).performClick();
        TestSupport.waitFor(() -> "Join room".equals(text(list, R.id.join_my_room)));

        // mode 3, a number of no known contact: no presence, chat or rooms, the call stays
        RecyclerView number = open("+12025550199");
        // With no contact behind the number, the number itself becomes the header name.
        assertEquals("+12025550199", text(number, R.id.userName));
        assertEquals(View.GONE, number.findViewById(R.id.presence_root).getVisibility());
        assertEquals(View.GONE, number.findViewById(R.id.shortcut_chat_root_layout).getVisibility());
        assertEquals(View.GONE, number.findViewById(R.id.shortcut_callroom_root_layout).getVisibility());
        assertEquals(View.GONE, number.findViewById(R.id.shortcut_joinroom_root_layout).getVisibility());
        assertEquals(View.VISIBLE, number.findViewById(R.id.shortcut_call_root_layout).getVisibility());
        // The favourite row still exists for such a number, but its title is disabled.
        assertFalse(row(number, "Add to favourites").findViewById(R.id.title).isEnabled());

        // a directory user without an IM id: the profile opens, with no favourite stored for it
        synchronized (XsiServer.get()) {
            XsiServer.get().state.getAsJsonArray("directory").add(JsonParser.parseString(
                    "{\"firstName\":\"Rui\",\"lastName\":\"Alves\",\"number\":\"+12025550161\",\"userId\":\"rui@example.com\"}"));
        }
        // The profile is opened by number, so the name must come from matching the directory
        // entry's number.
        RecyclerView rui = open("+12025550161");
        assertEquals("Rui Alves", text(rui, R.id.userName));
        // The row reads "Add to favourites" because nothing is stored as a favourite for this
        // user.
        assertNotNull(row(rui, "Add to favourites"));
    }

    @Test
    public void favouriteRowFollowsTheDatabase() throws Exception {
        RecyclerView lee = open(LEE);
        // The group comes from STORAGE, where g1 "Team" lists p1, LEE's contact, as a member.
        assertEquals("Team", text(row(lee, "Groups"), R.id.value));
        View favourite = row(lee, "Remove from favourites");
        assertNotNull(favourite);

        favourite.findViewById(16).performClick();

        // The row's label follows the stored favourite, so it flips only once the change has gone
        // through.
        TestSupport.waitFor(() -> row(lee, "Add to favourites") != null);
        assertFalse(ContactsManager.getInstance().isFavoriteContactByImpId(LEE));
        // A second profile still offers "Add", which shows no other contact was made a favourite
        // along the way.
        assertNotNull(row(open(SAM), "Add to favourites"));
    }
}
