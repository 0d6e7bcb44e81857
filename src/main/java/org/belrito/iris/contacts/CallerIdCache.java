/*
 * Looks up callers by phone number in the device contacts and caches the id, name and photo URI of
 * the first match for the life of the process. Lookups are serialized by the synchronized
 * getEntry, and the query runs on the calling thread.
 */
package org.belrito.iris.contacts;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import org.belrito.iris.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Callers as the phone's own contacts name them, looked up by number and kept for the run.
 */
public class CallerIdCache {

    private static final CallerIdCache INSTANCE = new CallerIdCache();

    /**
     * Plain HashMap, which is safe only because getEntry is synchronized. Numbers with no match
     * are stored as null.
     */
    private final Map<String, CallerIdEntry> entries = new HashMap<>();

    public static class CallerIdEntry {
        private final String id;
        private final String name;
        private final String imageUri;

        CallerIdEntry(String id, String name, String imageUri) {
            this.id = id;
            this.name = name;
            this.imageUri = imageUri;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImageUri() {
            return imageUri;
        }
    }

    public static CallerIdCache getInstance() {
        return INSTANCE;
    }

    /** The phone contact with this number, or null when there is none or contacts may not be read. */
    public synchronized CallerIdEntry getEntry(String number) {
        // An empty number or a missing permission returns before the cache, so a denial is never
        // cached and later lookups work once permission is granted.
        if (TextUtils.isEmpty(number) || ContextCompat.checkSelfPermission(AppUtils.getAppContext(),
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // containsKey rather than a null check, so a number with no contact is queried only once
        // per run.
        if (!entries.containsKey(number)) {
            entries.put(number, lookup(number));
        }
        return entries.get(number);
    }

    private static CallerIdEntry lookup(String number) {
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] columns = {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_URI};
        // try-with-resources closes the cursor and also accepts a null cursor.
        try (Cursor cursor = AppUtils.getAppContext().getContentResolver().query(uri, columns, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // The indices follow the column order of the projection: 0 is the id, 1 the name
                // and 2 the photo URI. Only the first row is used.
                return new CallerIdEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2));
            }
        }
        return null;
    }
}
