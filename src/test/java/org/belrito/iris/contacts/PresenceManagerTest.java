/*
 * Robolectric tests that drive the PresenceManager singleton against the test servers from the
 * TestSupport.Servers rule. Each write goes out through a Retrofit callback and is read back from
 * the server with ConfigManager.fetchPresences, which does not depend on the manager's own state.
 * Every test signs in before it takes the instance and calls reset afterwards, so nothing carries
 * over between tests except what reset leaves stored; the location test relies on that. Answer and
 * loopUntil turn each asynchronous request into a blocking call by running the main looper until a
 * callback has fired. The presence and location helpers build beans shaped like server data.
 */
package org.belrito.iris.contacts;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.tconnect.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.belrito.iris.contacts.PresenceManager.LocationStatus;
import org.belrito.iris.datamodel.db.LocationBean;
import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.testing.TestSupport;
import org.belrito.iris.util.DateFormatter;
import org.belrito.iris.util.PreferenceStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.simpleframework.xml.core.Persister;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import rx.Subscriber;

@RunWith(RobolectricTestRunner.class)
public class PresenceManagerTest {

    /**
     * A second account that actAs switches to, so that one test can hold presences for two users;
     * its first fetch passes the jid upper-cased.
     */
    private static final String LEE = "lee.tanaka@example.com";
    /**
     * An ISO-8601 instant used as the presence expiry. The display test parses it with
     * Instant.parse and expects its formatted date in the text.
     */
    private static final String EXPIRY = "2030-05-06T17:00:00Z";

    /**
     * JUnit rule that gives every test the example server setup that the UMS and configuration
     * requests reach.
     */
    @Rule
    public final TestSupport.Servers servers = TestSupport.Servers.example();

    /**
     * Reassigned after reset in the location test, so later calls go to whatever getInstance
     * returns by then.
     */
    private PresenceManager manager;

    @Before
    public void signIn() throws Exception {
        // Signing in comes first, so the manager is only obtained once a user is signed in.
        TestSupport.signIn();
        manager = PresenceManager.getInstance();
    }

    @After
    public void signOut() {
        // The manager is a process-wide singleton, so without this reset its presence, location
        // mode and lists would leak into the next test.
        manager.reset();
    }

    /** A configuration with the personal-assistant (extended) presence on. */
    private static void enableExtendedPresence() throws Exception {
        // Simple XML reads the configuration with strict set to false. Once installed,
        // presenceStatusText switches to the extended wording, for example "away" with priority
        // 109 reads "On vacation" instead of "Away".
        ConfigManager.getInstance().setConfigDetails(new Persister().read(ConfigDetailsBean.class,
                "<config><services><personal-assistant-presence enabled=\"true\"/></services></config>", false));
    }

    @Test
    public void presenceIsSetFetchedBackForTwoUsersAndDeleted() throws Exception {
        PresenceBean vacation = presence("away", 109, EXPIRY);
        // The first argument differs between the two writes (3 here, 2 for the other account), and
        // only the write made with 3 comes back with its expiry.
        send(cb -> manager.setPresenceRequest(3, vacation, cb));
        // A successful write keeps the very bean that was passed in as the own presence.
        assertSame(vacation, manager.getPresence());
        // UMS refuses a presence without a show value, and the own presence stays
        assertTrue(this.<UMSResponse>call(cb -> manager.setPresenceRequest(3, new PresenceBean(), cb)).isErrorResponse());
        assertSame(vacation, manager.getPresence());

        // Every manager request after this goes out as LEE until actAs switches back.
        actAs(LEE);
        PresenceBean busy = presence("dnd", 0, EXPIRY);
        send(cb -> manager.setPresenceRequest(2, busy, cb));

        Answer<PresenceInfoResponse> fetched = new Answer<>();
        // Given a callback, fetchPresenceList returns an empty list at once and delivers the users
        // later; they come back in the order the jids were asked.
        assertTrue(manager.fetchPresenceList(Arrays.asList(TestSupport.USER, LEE.toUpperCase(Locale.ROOT)), fetched).isEmpty());
        List<PresenceBean> users = fetched.await().getUsers();
        assertEquals("away", users.get(0).getShow());
        assertEquals(109, users.get(0).getPriority());
        assertEquals(EXPIRY, users.get(0).getExpTime());
        assertEquals("dnd", users.get(1).getShow());
        assertNull("the older request keeps no expiry", users.get(1).getExpTime());
        // With no callback it returns the same users as the answer above, although LEE is now
        // given in its stored case rather than upper-cased.
        assertEquals(users, manager.fetchPresenceList(Arrays.asList(TestSupport.USER, LEE), null));

        // the delete answers with the user's presence fetched again
        actAs(TestSupport.USER);
        // The delete uses the same first argument, 3, as the own write, and its answer carries the
        // user's presence with show now null.
        PresenceInfoResponse deleted = call(cb -> manager.deletePresenceRequest(3, cb));
        assertEquals(TestSupport.USER, deleted.getUsers().get(0).getJid());
        assertNull(deleted.getUsers().get(0).getShow());
        // Deleting one user's presence leaves the other account's presence on the server.
        assertEquals("dnd", serverPresence(LEE).getShow());
    }

    @Test
    public void freeTextIsSetAndDeleted() throws Exception {
        send(cb -> manager.sendFreeText("Working from the lab", cb));
        // Free text is stored in the status field of the server presence.
        assertEquals("Working from the lab", serverPresence(TestSupport.USER).getStatus());
        send(cb -> manager.deleteFreeText(cb));
        assertNull(serverPresence(TestSupport.USER).getStatus());
    }

    @Test
    public void manualLocationsAreRememberedAndSent() throws Exception {
        manager.setPresence(presence("online", 0, null));
        // Six selections are made but only five are kept, newest first, so "Place 1" drops out.
        for (int i = 1; i <= 6; i++) {
            manager.selectLocation(location("Place " + i));
        }
        assertEquals(Arrays.asList("Place 6", "Place 5", "Place 4", "Place 3", "Place 2"), texts(manager.getLocationBeans()));
        // a known text moves to the front and keeps its id
        int id = manager.getLocationBeans().get(2).getId();
        // The lowercase text matches "Place 4" regardless of case. The entry takes the new
        // spelling, moves to the front and keeps its id, and that id is stored under
        // "locationSelected".
        manager.selectLocation(location("place 4"));
        assertEquals(Arrays.asList("place 4", "Place 6", "Place 5", "Place 3", "Place 2"), texts(manager.getLocationBeans()));
        assertEquals(id, PreferenceStore.getInt("locationSelected", -1));
        // The offset of the helper location, 3600000 ms, is one hour, so the text gains the suffix
        // "(UTC+01:00)".
        assertEquals("place 4 (UTC+01:00)", manager.fullLocationText(manager.getPresence()));

        // the mode and the list outlive the manager; a new one adds to the stored list
        manager.reset();
        manager = PresenceManager.getInstance();
        // Selecting a location put the manager in manual mode, and that mode survives the reset.
        assertEquals(LocationStatus.MANUAL_LOCATION, manager.getLocationStatus());
        manager.setPresence(presence("online", 0, null));
        manager.selectLocation(location("Place 7"));
        // The list is still capped at five, so adding "Place 7" pushes out "Place 2", the oldest
        // entry.
        assertEquals(Arrays.asList("Place 7", "place 4", "Place 6", "Place 5", "Place 3"), texts(manager.getLocationBeans()));

        // The sent location carries both the text and the offset formatted as "+01:00".
        send(cb -> manager.sendLocationText(manager.getLocationBeans().get(0), cb));
        PresenceBean.PresenceLocation sent = serverPresence(TestSupport.USER).getLocation();
        assertEquals("Place 7", sent.getText());
        assertEquals("+01:00", sent.getTimeZone());
        send(cb -> manager.deleteLocation(cb));
        assertNull(serverPresence(TestSupport.USER).getLocation());
    }

    @Test
    @Config(instrumentedPackages = "com.google.android.gms.location", shadows = {NoFusedFix.class, CityGeocoder.class})
    public void automaticLocationFromTheDeviceIsGeocodedAndSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without these permissions the manager cannot ask for device locations.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enabling the network provider lets the simulated fix below reach the manager's listener.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        manager.setPresence(presence("online", 0, null));
        manager.setLocationStatus(LocationStatus.AUTOMATIC_LOCATION);

        manager.fetchCurrentLocation(null);
        // Idling here lets any work that fetchCurrentLocation posted run before the fix arrives.
        shadowOf(getMainLooper()).idle();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        // CityGeocoder ignores these coordinates, so any values would lead to the same addresses.
        fix.setLatitude(45.76);
        fix.setLongitude(4.84);
        shadowOf(locations).simulateLocation(fix);
        loopUntil(() -> serverPresence(TestSupport.USER).getLocation() != null);
        PresenceBean onServer = serverPresence(TestSupport.USER);
        // The text is the locality and country of the second address, joined by ", ". The
        // street-only first address is passed over.
        assertEquals("Lyon, France", onServer.getLocation().getText());
        // The time zone is the device's current default offset, formatted by
        // PresenceBean.getOffsetString.
        assertEquals(PresenceBean.getOffsetString(TimeZone.getDefault().getOffset(System.currentTimeMillis())),
                onServer.getLocation().getTimeZone());

        // in manual mode the server's location is checked against the saved and suggested ones
        manager.setPresence(onServer);
        manager.setLocationStatus(LocationStatus.MANUAL_LOCATION);
        // An id is stored beforehand to see whether the refresh keeps it or clears it.
        PreferenceStore.putInt("locationSelected", 42);
        manager.refreshAutomaticLocation(true);
        assertEquals("the suggestion is recognised", 42, PreferenceStore.getInt("locationSelected", -1));
        // Once the server text matches neither a saved nor a suggested location, the refresh
        // resets the selected id to the -1 default and the mode stays manual.
        onServer.getLocation().setText("Somewhere else");
        manager.refreshAutomaticLocation(true);
        assertEquals(-1, PreferenceStore.getInt("locationSelected", -1));
        assertEquals(LocationStatus.MANUAL_LOCATION, manager.getLocationStatus());
        manager.clearLocation();
        // With the location cleared, the refresh drops the mode to NO_LOCATION.
        manager.refreshAutomaticLocation(true);
        assertEquals(LocationStatus.NO_LOCATION, manager.getLocationStatus());
    }

    @Test
    public void presenceIsShownAsTextAndIcon() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PresenceBean vacation = presence("away", 109, null);
        assertEquals("Away", PresenceManager.presenceStatusText(vacation));
        enableExtendedPresence();
        assertEquals("On vacation", PresenceManager.presenceStatusText(vacation));
        // With the extended configuration, priority picks the wording within a show value, as
        // "online" at -10 and "dnd" at 80 show; a null show reads "Offline".
        assertEquals("Available on mobile", PresenceManager.presenceStatusText(presence("online", -10, null)));
        assertEquals("On a call", PresenceManager.presenceStatusText(presence("dnd", 80, null)));
        assertEquals("Offline", PresenceManager.presenceStatusText(presence(null, 0, null)));
        // a display choice turns back into the show value that reads as that choice
        PresenceBean busy = presence(PresenceManager.internalStatusText(presence("Busy", 0, null)), 0, null);
        assertEquals("Busy", PresenceManager.presenceStatusText(busy));

        vacation = presence("away", 109, EXPIRY);
        TextView text = new TextView(context);
        // Passing true appends ", until " and the formatted expiry date.
        manager.showPresenceText(text, vacation, true);
        assertEquals("On vacation, until " + DateFormatter.formatDate(Date.from(Instant.parse(EXPIRY))), text.getText().toString());
        // The vacation presence with an expiry is shown, while a plain "away" with priority 0 and
        // no expiry is hidden.
        manager.updatePresenceVisibility(text, vacation);
        assertEquals(View.VISIBLE, text.getVisibility());
        manager.updatePresenceVisibility(text, presence("away", 0, null));
        assertEquals(View.GONE, text.getVisibility());

        // A minimal icon holding the two child ids that showPresenceIcon looks up. The background
        // starts GONE so the test can see the call make it visible.
        FrameLayout icon = new FrameLayout(context);
        ImageView background = new ImageView(context);
        background.setId(R.id.pres_icon_background);
        background.setVisibility(View.GONE);
        icon.addView(background);
        ImageView state = new ImageView(context);
        state.setId(R.id.pres_icon_state);
        icon.addView(state);
        // The last argument becomes the level of the state drawable.
        manager.showPresenceIcon(icon, vacation, 2);
        assertEquals(View.VISIBLE, background.getVisibility());
        assertEquals(2, state.getDrawable().getLevel());
        // The tint is compared by equality with a SRC_ATOP filter of the presence colour. The
        // unknown show value "gone" falls back to the offline colour.
        assertEquals(tint(R.color.presence_away), state.getDrawable().getCurrent().getColorFilter());
        manager.showPresenceIcon(icon, presence("gone", 0, null), 2);
        assertEquals(tint(R.color.presence_offline), state.getDrawable().getCurrent().getColorFilter());
    }

    @Test
    public void personalAssistantCheckUsesTheSession() throws Exception {
        enableExtendedPresence();
        // With extended presence on, refreshing the location list brings up the XSI connection
        // that the next check waits for.
        manager.refreshLocationList(false);
        loopUntil(manager::isXsiConnected);

        // With the credentials cleared, the async fetch reports the missing user name and password
        // through onError rather than onNext.
        UserProfileManager.getInstance().setCredentials(null);
        AtomicReference<Throwable> error = new AtomicReference<>();
        manager.fetchLocationAsync(new Subscriber<Object>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                error.set(e);
            }

            @Override
            public void onNext(Object data) {
            }
        });
        loopUntil(() -> error.get() != null);
        assertEquals("User name and password are required", error.get().getMessage());
    }

    /** The fused provider has no last location yet, so the location comes from LocationManager. */
    @Implements(FusedLocationProviderClient.class)
    public static class NoFusedFix {
        @Implementation
        protected Task<Location> getLastLocation() {
            // Tasks.forResult returns an already completed task, so success listeners run at once
            // with a null location.
            return Tasks.forResult(null);
        }
    }

    /** A street without a town, then the town. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address street = new Address(Locale.FRANCE);
            street.setThoroughfare("Rue de la République");
            Address city = new Address(Locale.FRANCE);
            city.setLocality("Lyon");
            city.setCountryName("France");
            return Arrays.asList(street, city);
        }
    }

    /** Keeps the answer to a request. */
    private static class Answer<T> implements Callback<T> {
        private volatile Response<T> response;
        private volatile Throwable failure;

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            this.response = response;
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            failure = t;
        }

        /**
         * Runs the main looper until either field is set, and turns a failure into an
         * AssertionError carrying the cause. The body is null when the response is not successful.
         */
        T await() throws Exception {
            loopUntil(() -> response != null || failure != null);
            if (failure != null) {
                throw new AssertionError(failure);
            }
            return response.body();
        }
    }

    /**
     * A fresh Answer per request means results never mix between calls.
     */
    private <T> T call(Consumer<Callback<T>> request) throws Exception {
        Answer<T> answer = new Answer<>();
        request.accept(answer);
        return answer.await();
    }

    /** Sends a UMS write and checks that UMS took it. */
    private void send(Consumer<Callback<UMSResponse>> request) throws Exception {
        // The type witness fixes the callback type of the lambda so the response is read as a
        // UMSResponse.
        assertFalse(this.<UMSResponse>call(request).isErrorResponse());
    }

    /** Runs the main looper until the condition holds. */
    private static void loopUntil(Callable<Boolean> condition) throws Exception {
        // The main looper is idled on every poll so callbacks posted to it get delivered; how long
        // polling lasts is up to TestSupport.waitFor.
        TestSupport.waitFor(() -> {
            shadowOf(getMainLooper()).idle();
            return condition.call();
        });
    }

    private PresenceBean serverPresence(String jid) throws Exception {
        // Asks for a single jid and returns the first user of the answer.
        PresenceInfoResponse answer = call(cb -> ConfigManager.getInstance().fetchPresences(Arrays.asList(jid), cb));
        return answer.getUsers().get(0);
    }

    private static void actAs(String jid) {
        // The profile has only impId set, and the manager's later requests go out under that jid,
        // as the fetch-back test shows.
        UserProfileManager.getInstance().setUserProfile(new Gson().fromJson("{\"impId\":\"" + jid + "\"}", UserProfileData.class));
    }

    /** A presence as UMS sends it. */
    private static PresenceBean presence(String show, int priority, String expTime) {
        JsonObject json = new JsonObject();
        // Gson's addProperty stores a null value as JsonNull, so a null show or expiry stays null
        // in the bean.
        json.addProperty("show", show);
        json.addProperty("priority", priority);
        json.addProperty("expTime", expTime);
        return new Gson().fromJson(json, PresenceBean.class);
    }

    /** A location an hour ahead of UTC. */
    private static LocationBean location(String text) {
        LocationBean location = new LocationBean();
        location.setText(text);
        // 3600000 ms is one hour, which shows as "UTC+01:00" in the full text and "+01:00" when
        // sent.
        location.setOffset(3600000);
        return location;
    }

    private static List<String> texts(List<LocationBean> locations) {
        List<String> texts = new ArrayList<>();
        for (LocationBean location : locations) {
            texts.add(location.getText());
        }
        return texts;
    }

    /**
     * The colour comes from the application resources and uses the same SRC_ATOP mode as the icon.
     */
    private static PorterDuffColorFilter tint(int colorRes) {
        return new PorterDuffColorFilter(RuntimeEnvironment.getApplication().getColor(colorRes), PorterDuff.Mode.SRC_ATOP);
    }
}
