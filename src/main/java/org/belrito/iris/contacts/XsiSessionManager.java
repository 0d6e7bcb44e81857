/*
 * Reports whether an XSI session is signed in, judged only from what UserProfileManager holds.
 */
package org.belrito.iris.contacts;

/**
 * The state of the user's XSI session, as UserProfileManager holds it.
 */
public class XsiSessionManager {

    private static final XsiSessionManager INSTANCE = new XsiSessionManager();

    public static XsiSessionManager getInstance() {
        return INSTANCE;
    }

    /** True once a session has a request manager and the profile it signed in with. */
    public boolean isLoggedIn() {
        UserProfileManager profiles = UserProfileManager.getInstance();
        // Both the session's request manager and the profile must be set; credentials alone don't
        // count.
        return profiles.getSession() != null && profiles.getUserProfile() != null;
    }
}
