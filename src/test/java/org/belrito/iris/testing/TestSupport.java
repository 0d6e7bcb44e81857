package org.belrito.iris.testing;

import static org.junit.Assert.fail;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.state.ConnectionState;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.XsiServer;
import com.belrito.sip.SipEngine;
import com.belrito.tconnect.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.belrito.iris.LauncherActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.calling.CallingModuleManager;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.UserProfileManager;
import org.belrito.iris.http.ConfigManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Shared set-up of the tests: a clean XSI stand-in and calling module, and waiting for threads. */
public final class TestSupport {

    public static final String USER = "dana.reyes@example.com";
    public static final String PASSWORD = "Example-Pass-1";
    public static final String SERVER = "https://xsi.example.com";

    private TestSupport() {
    }

    /**
     * Reloads the XSI account and drops the engine's calls and the calling singletons of an earlier
     * test's app.
     */
    public static void resetServers() throws Exception {
        XsiServer.reset();
        SipEngine.reset();
        restartApp();
    }

    /** Forgets what the app holds in memory, as a new start of its process does; what it stored stays. */
    public static void restartApp() throws Exception {
        Field instance = CallController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (String name : new String[] {"instance", "initialized"}) {
            Field field = CallingModuleManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("instance") ? null : false);
        }
        ContactsManager.getInstance().clearInstance();
        UserProfileManager.getInstance().setCredentials(null);
        UserProfileManager.getInstance().setUserProfile(null);
        ConfigManager.getInstance().setConfigDetails(null);
        ConnectionState.setDualPersonaCallOption(-1);
    }

    /** Signs the user in to the XSI stand-in as sign-in does: credentials, session and profile. */
    public static void signIn() throws Exception {
        UserProfileManager profiles = UserProfileManager.getInstance();
        XsiCredentials credentials = new XsiCredentials(USER, PASSWORD, 0, SERVER, "/xsi-actions", true);
        profiles.setCredentials(credentials);
        profiles.setUserProfile(profiles.createRequestManager(credentials).getUserProfile());
    }

    public static XsiRequestManager signedInRequestManager() {
        return new XsiRequestManager(RuntimeEnvironment.getApplication(),
                new XsiCredentials(USER, PASSWORD, 0, SERVER, "/xsi-actions", false), null, "test");
    }

    /**
     * Waits up to fifteen seconds for a condition that another thread makes true, running the main
     * looper's tasks meanwhile (server answers arrive there).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    public static List<String> notificationTexts() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /**
     * Signs in on the sign-in screen as the user does (UMS set up first) and opens the home screen
     * that the sign-in starts.
     */
    public static ActivityController<HomeScreenActivity> signInToHomeScreen() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((EditText) launcher.findViewById(R.id.server)).setText("xsi.example.com");
        ((EditText) launcher.findViewById(R.id.user_name)).setText(USER);
        ((EditText) launcher.findViewById(R.id.password)).setText(PASSWORD);
        launcher.findViewById(R.id.sign_in).performClick();
        waitFor(() -> Shadows.shadowOf(launcher).peekNextStartedActivity() != null);
        Intent started = Shadows.shadowOf(launcher).peekNextStartedActivity();
        return Robolectric.buildActivity(HomeScreenActivity.class, started).setup();
    }
}
