/*
 * Formats times for display and storage: the current time as a UTC ISO 8601 text, a local date and
 * time, a presence expiry and a location's time-zone text. formatExpiry parses with the pattern
 * getFormattedDate writes, so a stored timestamp comes back through formatDate in local time.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.tconnect.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date texts of the app.
 */
public class DateFormatter {

    /** The current time as a contact storage timestamp (UTC, ISO 8601). */
    public static String getFormattedDate() {
        // A new SimpleDateFormat on each call, since one instance keeps parsing state and is not
        // safe to share between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The 'Z' in the pattern is a literal, so the zone must be UTC here or local time would be
        // written with a Z.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public static Date now() {
        return new Date();
    }

    public static Date addMinutes(int minutes, Date date) {
        // The L makes the product a long, so large minute counts don't overflow int: 90 gives
        // 5,400,000 ms, and a negative count moves the date back.
        return new Date(date.getTime() + minutes * 60000L);
    }

    /** The date and time in the device's locale and time zone. */
    public static String formatDate(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    /** "until" and the local date and time of a UTC ISO 8601 expiry; the text itself when it is not one. */
    public static String formatExpiry(Context context, String expTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // A text that doesn't start with the pattern throws ParseException and is shown as it
            // came.
            return context.getString(R.string.presence_expiry, formatDate(format.parse(expTime)));
        } catch (ParseException e) {
            return expTime;
        }
    }

    /** A location's time-zone string, such as "+01:00", as shown after the location; "" for none. */
    public static String formatTimeZone(String offset, Context context) {
        return TextUtils.isEmpty(offset) ? "" : context.getString(R.string.location_time_zone, offset);
    }
}
