/*
 * Runs as a JUnit test but asserts nothing: it signs in, then prints the visible text of the home
 * screen and then of the conversations list for a person to read. On a failed sign-in it prints
 * the error and stops early. The UMS server is stopped on both the early exit and the normal one.
 */
package org.belrito.iris;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.tconnect.R;
import com.belrito.ums.UmsServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.MessageCountManager;
import org.belrito.iris.dialer.MessageHistoryFragment;
import org.belrito.iris.testing.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the program under Robolectric: the UMS stand-in on 127.0.0.1 and the XSI stand-in with
 * its account file, then the sign-in screen, which signs in with that account; prints what the
 * home screen then shows. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
        UmsServer ums = new UmsServer();
        // start() returns the server's base URL, which is put in the ums.base.url system property
        // before any activity is built.
        System.setProperty("ums.base.url", ums.start());
        // The path is stubs/xsi-account.json unless the xsi.account.file property names another.
        // The file must hold a JSON object with userName and password strings.
        JsonObject account = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get(System.getProperty("xsi.account.file", "stubs/xsi-account.json"))))).getAsJsonObject();

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((EditText) launcher.findViewById(R.id.server)).setText("xsi.example.com");
        ((EditText) launcher.findViewById(R.id.user_name)).setText(account.get("userName").getAsString());
        ((EditText) launcher.findViewById(R.id.password)).setText(account.get("password").getAsString());
        launcher.findViewById(R.id.sign_in).performClick();
        // Stops waiting on either outcome: a started activity means success, a non-empty error
        // text means failure.
        TestSupport.waitFor(() -> Shadows.shadowOf(launcher).peekNextStartedActivity() != null
                || ((TextView) launcher.findViewById(R.id.sign_in_error)).length() > 0);
        Intent next = Shadows.shadowOf(launcher).peekNextStartedActivity();
        if (next == null) {
            System.out.println("Sign-in failed: " + ((TextView) launcher.findViewById(R.id.sign_in_error)).getText());
            ums.stop();
            return;
        }

        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, next).setup().get();
        TestSupport.waitFor(() -> true);
        System.out.println("Home screen: " + home.getTitle());
        print(home.getWindow().getDecorView(), "  ");

        // the conversations tab, after a pull to refresh fetches the history from UMS
        home.showChats();
        TestSupport.waitFor(() -> chats(home) != null && chats(home).getView() != null);
        chats(home).onRefresh();
        // Waits until there are conversations and every row's contact is in the contact cache, so
        // the printed rows have their contacts loaded.
        TestSupport.waitFor(() -> !MessageCountManager.getInstance().getConversations().isEmpty()
                && MessageCountManager.getInstance().getConversations().stream()
                .allMatch(row -> ContactsManager.getInstance().getCachedContact(row.getContactId()) != null));
        TestSupport.waitFor(() -> true);
        System.out.println("Conversations:");
        print(chats(home).getView(), "  ");
        ums.stop();
    }

    private static MessageHistoryFragment chats(HomeScreenActivity home) {
        return (MessageHistoryFragment) home.getSupportFragmentManager().findFragmentByTag(MessageHistoryFragment.TAG);
    }

    /**
     * Prints every visible TextView's text, depth first. A view that is not VISIBLE is skipped
     * along with all its children. The indent is passed down unchanged, so the output stays flat.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
