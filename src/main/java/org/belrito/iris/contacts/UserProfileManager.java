/*
 * Holds the signed-in user's XSI session in one singleton: credentials, the request manager, the
 * profile and the server versions. The profile is also handed on to the calling module. Directory
 * lookups go through the session's request manager as a blocking search and then filter the
 * results by ID or number. Call settings are delegated to CallController. The emergency location
 * is stored in PreferenceStore. A session exists only after createRequestManager has run; before
 * that, lookups return empty or null.
 */
package org.belrito.iris.contacts;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.conference.Bridge;
import com.belrito.android.xsilibrary.conference.BridgeData;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.XsiVersions;
import com.belrito.tconnect.R;
import com.belrito.android.xsilibrary.directory.ContactInfo;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.iris.calling.CallingModuleManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The signed-in user's XSI session: credentials, request manager, profile and directory lookups.
 */
public class UserProfileManager {

    private static final String TAG = Logger.tagOf(UserProfileManager.class);
    private static final UserProfileManager INSTANCE = new UserProfileManager();

    /**
     * These fields are plain, unsynchronized references; they are replaced on each sign-in and
     * read by every lookup.
     */
    private XsiCredentials credentials;
    private XsiRequestManager requestManager;
    private UserProfileData userProfile;
    private XsiVersions versions;

    public static UserProfileManager getInstance() {
        return INSTANCE;
    }

    public void setCredentials(XsiCredentials credentials) {
        this.credentials = credentials;
    }

    public XsiCredentials getCredentials() {
        return credentials;
    }

    /** Makes the request manager of the session for these credentials. */
    public XsiRequestManager createRequestManager(XsiCredentials credentials) {
        // Replaces the session's manager each time it is called; only this one carries the calling
        // module's sign-out listener.
        requestManager = new XsiRequestManager(AppUtils.getAppContext(), credentials,
                CallingModuleManager.createSignOutListener(), AppUtils.getUserAgent());
        return requestManager;
    }

    /** The session's request manager when it has these credentials, else a new one for them. */
    public XsiRequestManager getXsiRequestManager(XsiCredentials credentials) {
        // The credentials are compared by reference, so an equal but different credentials object
        // gets a new manager.
        if (requestManager != null && requestManager.getCredentials() == credentials) {
            return requestManager;
        }
        // The new manager has no sign-out listener and is not stored, so getSession() does not
        // return it.
        return new XsiRequestManager(AppUtils.getAppContext(), credentials, null, AppUtils.getUserAgent());
    }

    /** The session's request manager. */
    public XsiRequestManager getSession() {
        return requestManager;
    }

    /** The directory of a session, which its request manager searches. */
    public XsiRequestManager getDirectory(XsiRequestManager session) {
        // Returns the same object it is given; the request manager performs the directory searches
        // itself.
        return session;
    }

    /** Keeps the user's profile; the calling module works from it too (the voicemail number). */
    public void setUserProfile(UserProfileData userProfile) {
        this.userProfile = userProfile;
        // Forwarded on every set, including null.
        CallingModuleManager.getInstance().setUserProfile(userProfile);
    }

    public UserProfileData getUserProfile() {
        return userProfile;
    }

    public void setVersions(XsiVersions versions) {
        this.versions = versions;
    }

    /** After a full sign-in: the recent locations are read, as a fast sign-in does. */
    public void onSignInCompleted() {
        PresenceManager.getInstance().refreshLocationList(true);
    }

    /** Reads the user's own contact from the directory again, in the background. */
    public void refreshUserData() {
        ContactsManager.getInstance().updateProfileContact();
    }

    /** The text a failed sign-in shows for its error code. */
    public static String getErrorMessage(String message, int errorCode) {
        Context context = AppUtils.getAppContext();
        // -2 and 401 both mean invalid credentials, and -1 means a network error; any other code
        // is shown with its message. For example, 503 with a null message formats signin_failed
        // with 503 and "".
        switch (errorCode) {
            case -2:
            case 401:
                return context.getString(R.string.invalid_credentials);
            case -1:
                return context.getString(R.string.networkerror);
            default:
                return context.getString(R.string.signin_failed, errorCode,
                        TextUtils.isEmpty(message) ? "" : message);
        }
    }

    public ContactInfo getContactInfoByImpId(String impId) {
        // Returns the first result whose IMP ID matches ignoring case, or null; with no session,
        // or an empty ID, nothing is searched.
        for (ContactInfo info : searchDirectory(impId)) {
            if (impId.equalsIgnoreCase(info.getImpId())) {
                return info;
            }
        }
        return null;
    }

    public ContactInfo getContactInfoByUserId(String userId) {
        for (ContactInfo info : searchDirectory(userId)) {
            // The user ID is matched ignoring case, like the IMP ID.
            if (userId.equalsIgnoreCase(info.getUserId())) {
                return info;
            }
        }
        return null;
    }

    public ContactInfo getContactInfoByNumber(String number) {
        for (ContactInfo info : searchDirectory(number)) {
            // The number must equal the work number, mobile or extension exactly; formatting
            // differences don't match.
            if (number.equals(info.getNumber()) || number.equals(info.getMobile()) || number.equals(info.getExtension())) {
                return info;
            }
        }
        return null;
    }

    /** Searches the enterprise directory and waits for its answer; empty without a session. */
    private ArrayList<ContactInfo> searchDirectory(String query) {
        final ArrayList<ContactInfo> found = new ArrayList<>();
        // Without a session or with an empty query, an empty list is returned and no request is
        // made.
        if (requestManager == null || TextUtils.isEmpty(query)) {
            return found;
        }
        // The latch makes the asynchronous search blocking: the caller waits until the callback
        // counts it down.
        final CountDownLatch done = new CountDownLatch(1);
        // Results are sorted by "lastName" and searched in the enterprise directory only; a null
        // result list adds nothing but still releases the latch.
        requestManager.searchDirectory(query, "lastName", (results, q) -> {
            if (results != null) {
                found.addAll(results);
            }
            done.countDown();
        }, 0L, Collections.singletonList(DirectoryType.ENTERPRISE), false, 0);
        try {
            // The wait is capped at 30 seconds and its outcome is not checked, so a timeout
            // returns whatever was found so far, possibly nothing.
            done.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interruption is logged, and the list is returned as it stands.
            Logger.error(TAG, "Directory lookup interrupted", e);
        }
        return found;
    }

    // Calling: the call settings of the session (the calling module holds them), rooms and devices

    /** The user's call settings, or null until they are read. */
    public CallSettingsData getCallSettingsData() {
        // Reads CallController's cache; nothing is fetched here.
        return CallController.getInstance().getCachedCallSettingsData();
    }

    public void setCallSettingsData(CallSettingsData callSettingsData) {
        CallController.getInstance().setCallSettingsData(callSettingsData);
    }

    /** The meet-me bridge and the room name that a call to the user's room uses. */
    public BridgeData createBridgeData(Bridge bridge, String roomName) {
        return new BridgeData(bridge, roomName);
    }

    /** The devices the user's line is on, or null when the server lists none or can't be asked. */
    public List<AccessDevice> getAccessDevices() {
        try {
            // null without a session; an XsiException is logged and also gives null.
            return requestManager == null ? null : requestManager.getAccessDevices();
        } catch (XsiException e) {
            Logger.error(TAG, "Can't read the access devices", e);
            return null;
        }
    }

    // Settings: the emergency (911) location, kept in the user's settings

    public LocationInfo getLocationInfo() {
        // Both parts default to "" when they were never stored.
        return new LocationInfo(PreferenceStore.getString("e911_location", ""), PreferenceStore.getString("e911_state", ""));
    }

    public void setLocationInfo(String location, String state) {
        // The two parts are written as separate preference entries under fixed keys.
        PreferenceStore.putString("e911_location", location);
        PreferenceStore.putString("e911_state", state);
    }

    /**
     * An immutable pair of the stored location and state strings.
     */
    public static class LocationInfo {
        private final String location;
        private final String state;

        LocationInfo(String location, String state) {
            this.location = location;
            this.state = state;
        }

        public String getLocation() {
            return location;
        }

        public String getState() {
            return state;
        }
    }
}
