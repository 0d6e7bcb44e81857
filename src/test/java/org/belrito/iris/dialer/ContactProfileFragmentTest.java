/*
 * Robolectric tests that sign a user in, switch the home screen to call history and open contact
 * profiles from its rows. They then check what the profile's favourite and group actions write to
 * that user's contact storage, read back as raw text from the server rule. Storage starts with a
 * 404 answer, so each test can see its first write create it. openFromHistory waits for the
 * history list and then for the profile list to fill, and action and groups find detail rows by
 * their title text.
 */
package org.belrito.iris.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.tconnect.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.testing.TestSupport;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Profiles that Kim Park, who has no contact storage on UMS yet, opens from her call history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ContactProfileFragmentTest {

    /**
     * Contact of the first history row; setup gives it a presence on the server.
     */
    private static final String RUI = "rui.alves@example.org";
    /**
     * Contact of the second history row, used to join a group the first contact created.
     */
    private static final String INES = "ines.moro@example.org";

    @Rule
    public final TestSupport.Servers servers = TestSupport.Servers.kim();

    private HomeScreenActivity home;

    @Before
    public void signIn() throws Exception {
        // The presence is seeded before sign-in, so the first profile can show "Away".
        servers.ums("presence", RUI, "{\"show\":\"away\",\"priority\":0}");
        home = TestSupport.signInToHomeScreen(TestSupport.KIM, TestSupport.KIM_PASSWORD).get();
        ((BottomNavigationView) home.findViewById(R.id.home_tabs)).setSelectedItemId(R.id.tab_call_history);
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the call-history row of the position and waits for the profile it opens. */
    private RecyclerView openFromHistory(int position) throws Exception {
        // Waits for exactly two history rows, the two entries that the tests open by position.
        TestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(CallHistoryFragment.TAG) != null
                && ((RecyclerView) home.getSupportFragmentManager().findFragmentByTag(CallHistoryFragment.TAG).getView())
                .getChildCount() == 2);
        ((RecyclerView) home.getSupportFragmentManager().findFragmentByTag(CallHistoryFragment.TAG).getView())
                .getChildAt(position).performClick();
        TestSupport.waitFor(() -> {
            ContactProfileFragment profile = (ContactProfileFragment) home.getSupportFragmentManager()
                    .findFragmentByTag(ContactProfileFragment.TAG);
            // More than three rows is taken as the sign that the profile has loaded its detail
            // rows.
            return profile != null && profile.getView() != null && ((RecyclerView) profile.getView()).getChildCount() > 3;
        });
        return (RecyclerView) home.getSupportFragmentManager().findFragmentByTag(ContactProfileFragment.TAG).getView();
    }

    /** The action button of the detail row whose title reads so; its id is the action: 12 chat, 15 groups, 16 favourite. */
    private static View action(RecyclerView list, String title, int action) {
        // Only rows that are currently laid out are searched; a title that is missing fails the
        // test with an AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleText = list.getChildAt(i).findViewById(R.id.title);
            if (titleText != null && title.equals(titleText.getText().toString())) {
                return list.getChildAt(i).findViewById(action);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String storage() throws Exception {
        // Returns the server's stored contact storage as text, beginning with "404" while none
        // exists.
        return servers.ums("contactstorage", TestSupport.KIM, null);
    }

    @Test
    public void aCallersProfileShowsTheDirectoryContactAndKeepsAFavouriteOnUms() throws Exception {
        assertTrue(storage().startsWith("404"));
        RecyclerView rui = openFromHistory(0);
        assertEquals("Rui Alves", text(rui, R.id.userName));
        TestSupport.waitFor(() -> "Away".equals(text(rui, R.id.presence)));

        // Marking the contact as a favourite writes storage that lists its jid as a communication
        // entry.
        action(rui, "Add to favourites", 16).performClick();
        TestSupport.waitFor(() -> storage().contains("<favourite q=\"0\""));
        assertTrue(storage(), storage().contains("<communication type=\"jid\">" + RUI + "</communication>"));

        // The chat action opens the new-message screen addressed to the contact's jid.
        action(rui, "Chat", 12).performClick();
        TestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(NewMessageFragment.TAG) != null);
        assertEquals(RUI, ((TextView) home.getSupportFragmentManager().findFragmentByTag(NewMessageFragment.TAG)
                .getView().findViewById(R.id.message_recipients)).getText().toString());
    }

    /** Opens the groups dialog of the profile's "Groups" row. */
    private static AlertDialog groupsDialog(RecyclerView profile) throws Exception {
        action(profile, "Groups", 15).performClick();
        // Waits until the latest dialog is a showing AlertDialog.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String groups(RecyclerView profile) {
        for (int i = 0; i < profile.getChildCount(); i++) {
            TextView title = profile.getChildAt(i).findViewById(R.id.title);
            if (title != null && title.getText().toString().equals("Groups")) {
                // Returns the value text of the "Groups" row, or null when no such row is laid
                // out.
                return text(profile.getChildAt(i), R.id.value);
            }
        }
        return null;
    }

    @Test
    public void addToGroupPutsTheContactIntoANewGroupAndAnExistingOneOnUms() throws Exception {
        RecyclerView rui = openFromHistory(0);
        groupsDialog(rui).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets any work posted by the cancel run before storage is checked.
        idle();
        assertTrue("a cancelled choice changes nothing", storage().startsWith("404"));

        AlertDialog dialog = groupsDialog(rui);
        // No group exists yet, so the dialog's list is empty and a new name has to be typed.
        assertEquals(0, dialog.getListView().getCount());
        ((EditText) dialog.findViewById(android.support.v7.appcompat.R.id.custom).findFocus()).setText("Suppliers");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "Suppliers".equals(groups(rui)));
        // With DOTALL, the pattern keeps everything from the first "<group " to the last
        // "</group>", across line breaks.
        String group = storage().replaceAll("(?s).*(<group .*</group>).*", "$1");
        assertTrue(group, group.startsWith("<group q=\"0\" display_name=\"Suppliers\"") && group.contains("<member id="));

        home.onBackPressed();
        RecyclerView ines = openFromHistory(1);
        assertEquals("Ines Moro", text(ines, R.id.userName));
        dialog = groupsDialog(ines);
        assertEquals("Suppliers", dialog.getListView().getItemAtPosition(0).toString());
        // The existing group is the first list item; clicking it chooses that group before
        // confirming.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "Suppliers".equals(groups(ines)));
        group = storage().replaceAll("(?s).*(<group .*</group>).*", "$1");
        // Splitting on the member tag gives one more piece than there are tags, so subtracting one
        // counts the members: 2 means both contacts.
        assertEquals(group, 2, group.split("<member id=").length - 1);
    }
}
