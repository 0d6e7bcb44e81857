/*
 * Provides the shared set-up for the Robolectric tests: Servers, a JUnit rule, resets the XSI
 * server, the SIP engine and the app's in-memory singletons, then starts a UMS server whose URL
 * goes to a system property. signIn and signInToHomeScreen give a signed-in app, either by setting
 * state directly or through the sign-in screen. waitFor loops the main looper until another
 * thread's work makes a condition true, and most tests depend on it. The remaining helpers read
 * server state, notifications, tab titles and search results for assertions.
 */
package org.belrito.iris.testing;

import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.telephony.TelephonyManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.state.ConnectionState;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.XsiServer;
import com.belrito.sip.SipEngine;
import com.belrito.tconnect.R;
import com.belrito.ums.UmsServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceStore;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowView;

/** Shared set-up of the tests: a clean XSI stand-in and calling module, and waiting for threads. */
public final class TestSupport {

    /**
     * The example account that signIn and signInToHomeScreen use by default.
     */
    public static final String USER = "dana.reyes@example.com";
    public static final String PASSWORD = "Example-Pass-1";
    public static final String SERVER = "https://xsi.example.com";

    /**
     * The other account, used by rules made with Servers.kim().
     */
    public static final String KIM = "kim.park@example.org";
    public static final String KIM_PASSWORD = "Kim-Pass-7";
    /** The number of Kim Park's phone: her mobile identity "Kim cell". */
    public static final String KIM_PHONE = "+13125550199";

    /**
     * Only static helpers, so no instances.
     */
    private TestSupport() {
    }

    /**
     * The stand-ins of a test: the XSI server with Kim Park's account (an account file of the tests)
     * or the example one, a new SIP engine and none of an earlier test's app state, and the UMS server
     * on 127.0.0.1, stopped after the test. Drawn: the screens draw as on a device (the test class runs
     * in GraphicsMode NATIVE).
     */
    public static class Servers extends ExternalResource {

        /**
         * True loads the second account's file and sets the phone's number; false keeps the
         * example account.
         */
        private final boolean kim;
        private final UmsServer ums = new UmsServer();
        /**
         * Set in before() from the started UMS server and used by ums() to build request URLs.
         */
        private String umsUrl;
        /**
         * Set through drawn(); before() and after() turn real drawing on and off around each test.
         */
        private boolean drawn;

        private Servers(boolean kim) {
            this.kim = kim;
        }

        public static Servers kim() {
            return new Servers(true);
        }

        public static Servers example() {
            return new Servers(false);
        }

        /**
         * Returns the same rule, so it chains after kim() or example().
         */
        public Servers drawn() {
            drawn = true;
            return this;
        }

        @Override
        protected void before() throws Throwable {
            if (drawn) {
                // Robolectric then runs real measure, layout and draw passes, so rows and badges
                // get their sizes and visibility.
                ShadowView.setUseRealDrawTraversals(true);
            }
            if (kim) {
                // Read when the XSI server loads its account, so it must be set before
                // resetServers below.
                System.setProperty("xsi.account.file", "src/test/resources/accounts/kim-park.json");
                // The phone reports this number as its own line.
                Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                        .setLine1Number(KIM_PHONE);
            }
            // Resets before UMS starts, so the server and the app begin from the same state in
            // every test.
            resetServers();
            umsUrl = ums.start();
            // The app reads the UMS base URL from this property.
            System.setProperty("ums.base.url", umsUrl);
        }

        /** Asks the UMS stand-in as that user's own client would (a body makes it a PUT); returns the answer. */
        public String ums(String path, String user, String body) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(umsUrl + path).openConnection();
            // The UMS server knows the caller by this header, so a request can act for any user.
            connection.setRequestProperty("X-User", user);
            if (body != null) {
                // A body turns the request into a PUT; without one it stays a GET.
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Below 400 the answer is the input stream; from 400 up the error stream is read
            // instead, and it may be null.
            InputStream answer = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The answer reads as the status code, a space and the body, e.g. "404 " with an empty
            // body.
            return code + " " + (answer == null ? "" : new String(AppUtils.readBytes(answer), StandardCharsets.UTF_8));
        }

        @Override
        protected void after() {
            // Turned off again so later tests without the flag draw as usual.
            if (drawn) {
                ShadowView.setUseRealDrawTraversals(false);
            }
            ums.stop();
            System.clearProperty("ums.base.url");
            // Cleared so a later test doesn't load the other account's file.
            System.clearProperty("xsi.account.file");
        }
    }

    /**
     * Reloads the XSI account and drops the engine's calls and the calling singletons of an earlier
     * test's app.
     */
    public static void resetServers() throws Exception {
        // The XSI account is reloaded first, then the engine, then the app's memory.
        XsiServer.reset();
        SipEngine.reset();
        restartApp();
    }

    /** Forgets what the app holds in memory, as a new start of its process does; what it stored stays. */
    public static void restartApp() throws Exception {
        // Clearing the static field makes the next getInstance build a new controller.
        Field instance = CallController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (String name : new String[] {"instance", "initialized"}) {
            Field field = CallingModuleManager.class.getDeclaredField(name);
            field.setAccessible(true);
            // The instance goes to null and the initialized flag to false, so the module sets
            // itself up again.
            field.set(null, name.equals("instance") ? null : false);
        }
        ContactsManager.getInstance().clearInstance();
        // Credentials and profile go null, as before any sign-in.
        UserProfileManager.getInstance().setCredentials(null);
        UserProfileManager.getInstance().setUserProfile(null);
        ConfigManager.getInstance().setConfigDetails(null);
        // -1 clears the dual persona call option.
        ConnectionState.setDualPersonaCallOption(-1);
    }

    /**
     * Signs the user in to the XSI stand-in as sign-in does: credentials, session and profile, and
     * the stored user, server and password that the calling module's session is made from.
     */
    public static void signIn() throws Exception {
        UserProfileManager profiles = UserProfileManager.getInstance();
        // The same user, server and action path as the stored values below.
        XsiCredentials credentials = new XsiCredentials(USER, PASSWORD, 0, SERVER, "/xsi-actions", true);
        profiles.setCredentials(credentials);
        // Fetches the profile from the XSI server with a request manager built from these
        // credentials.
        profiles.setUserProfile(profiles.createRequestManager(credentials).getUserProfile());
        PreferenceStore.getInstance().setCurrentUser(USER);
        PreferenceStore.putString("uServerAdd", SERVER);
        PreferenceStore.putString("uAction", "/xsi-actions");
        // The calling module's session is made from the stored user, server address, action path
        // and password.
        PreferenceStore.putPassword(PASSWORD);
    }

    /**
     * Begins behind the calling module's licence check, which the server's licences never pass: the
     * module as it is set up before any call settings are read, when every licence flag stays on.
     */
    public static void beginBehindTheLicenceCheck() {
        // With no call settings the module keeps every licence flag on when it starts again.
        UserProfileManager.getInstance().setCallSettingsData(null);
        CallingModuleManager.getInstance().reinitialize();
    }

    /**
     * Whether the XSI account's first anywhere location or mobile identity is active now: read anew
     * each time, as a write puts a new one in its place.
     */
    public static boolean xsiActive(String service) {
        JsonObject state = XsiServer.get().state;
        // Locked on the server object so no write is read halfway.
        synchronized (XsiServer.get()) {
            // "anywhere" keeps its list under "locations"; any other name is taken as a top-level
            // array.
            JsonArray list = service.equals("anywhere") ? state.getAsJsonObject("anywhere").getAsJsonArray("locations")
                    : state.getAsJsonArray(service);
            // Only the first entry is checked, and a missing "active" field would throw.
            return list.get(0).getAsJsonObject().get("active").getAsBoolean();
        }
    }

    /** The title that the home screen's tab shows now, its count with it. */
    public static String tabTitle(HomeScreenActivity home, int tab) {
        // Counts show in the title itself, so the whole title is returned.
        return ((BottomNavigationView) home.findViewById(R.id.home_tabs)).getMenu().findItem(tab).getTitle().toString();
    }

    /**
     * A request manager outside the app, for tests that call the XSI server directly.
     */
    public static XsiRequestManager signedInRequestManager() {
        return new XsiRequestManager(RuntimeEnvironment.getApplication(),
                new XsiCredentials(USER, PASSWORD, 0, SERVER, "/xsi-actions", false), null, "test");
    }

    /**
     * Waits up to fifteen seconds for a condition that another thread makes true, running the main
     * looper's tasks meanwhile (server answers arrive there).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 15000 ms of wall-clock time from now.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which a caller can catch to report a clearer
                // message.
                fail("condition not met in time");
            }
            // Moves the looper clock 20 ms on and runs what fell due, such as server answers
            // posted to the main thread.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Real sleep lets the network and worker threads make progress between checks.
            Thread.sleep(20);
        }
    }

    /** Types the query into the contact search shown and returns its first result once there is one. */
    public static Object searchContacts(HomeScreenActivity home, String query) throws Exception {
        EditText search = home.findViewById(R.id.search_text);
        search.setText(query);
        // Acts as the keyboard's search key, which starts the search.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = home.findViewById(R.id.search_results);
        waitFor(() -> results.getCount() > 0);
        // The item may not be a String; callers compare it to the expected text.
        return results.getAdapter().getItem(0);
    }

    public static List<String> notificationTexts() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
            // A notification without text gives "null", from String.valueOf.
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /**
     * Signs in on the sign-in screen as the user does (UMS set up first) and opens the home screen
     * that the sign-in starts. The user has let the app use the phone, microphone and camera.
     */
    public static ActivityController<HomeScreenActivity> signInToHomeScreen() throws Exception {
        return signInToHomeScreen(USER, PASSWORD);
    }

    public static ActivityController<HomeScreenActivity> signInToHomeScreen(String user, String password) throws Exception {
        // Granted before the sign-in screen starts, so no permission prompt blocks the sign-in.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // setup takes the sign-in screen through create, start and resume so its views exist.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((EditText) launcher.findViewById(R.id.server)).setText("xsi.example.com");
        ((EditText) launcher.findViewById(R.id.user_name)).setText(user);
        ((EditText) launcher.findViewById(R.id.password)).setText(password);
        launcher.findViewById(R.id.sign_in).performClick();
        // The sign-in runs on other threads and ends by starting the home screen, which the wait
        // detects.
        waitFor(() -> Shadows.shadowOf(launcher).peekNextStartedActivity() != null);
        Intent started = Shadows.shadowOf(launcher).peekNextStartedActivity();
        // The home screen is built from the very intent the sign-in started, with its extras kept.
        return Robolectric.buildActivity(HomeScreenActivity.class, started).setup();
    }
}
