package org.belrito.iris.util;

import android.content.Context;
import android.text.TextUtils;

import org.belrito.iris.app.IrisApp;

/**
 * Helpers shared by the screens.
 */
public class AppUtils {

    public static Context getAppContext() {
        return IrisApp.getContext();
    }

    /**
     * Joins the name parts, "first last", or "last first" when {@code lastNameFirst} is set.
     * Returns null when both parts are empty.
     */
    public static String getDisplayName(String firstName, String lastName, boolean lastNameFirst) {
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        String name = (lastNameFirst ? last + " " + first : first + " " + last).trim();
        return TextUtils.isEmpty(name) ? null : name;
    }

    private static byte[] contactStorage;

    /**
     * Keeps the local copy of the contact storage XML (held in memory here).
     */
    public static synchronized void saveContactStorage(byte[] xml) {
        contactStorage = xml;
    }

    /**
     * The local copy of the contact storage XML, or null when none is kept.
     */
    public static synchronized byte[] loadContactStorage() {
        return contactStorage;
    }
}
