package org.belrito.iris.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.directory.ContactInfo;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.belrito.iris.app.IrisApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Helpers shared by the screens.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";
    private static final AtomicLong lastId = new AtomicLong();

    /** Whether lists and directory searches sort by first name rather than last name. */
    public static boolean sortByFirstName;

    public static Context getAppContext() {
        return IrisApp.getContext();
    }

    /** The same as getAppContext. */
    public static Context getContext() {
        return getAppContext();
    }

    /** Whether the extended (personal-assistant) presence states are offered; off by default. */
    public static boolean extendedPresence;

    /** Presence is served by UMS, so it is on when a UMS server is set up. */
    public static boolean isPresenceEnabled() {
        return isUmsEnabled();
    }

    public static boolean isExtendedPresenceEnabled() {
        return extendedPresence;
    }

    /** Tints the drawable, when there is one, with a colour resource. */
    public static void tintDrawable(Drawable drawable, int colorRes) {
        if (drawable != null) {
            drawable.setColorFilter(ColorUtils.getColor(getAppContext(), colorRes), PorterDuff.Mode.SRC_ATOP);
        }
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

    /** The name of a directory contact, else its IM id, else its number. */
    public static String buildDisplayName(ContactInfo info) {
        String name = getDisplayName(info.getFirstName(), info.getLastName(), false);
        if (name == null) {
            name = TextUtils.isEmpty(info.getImpId()) ? info.getNumber() : info.getImpId();
        }
        return name;
    }

    /** The country calling code of the network the phone is on, such as "1" or "91". */
    public static String getCountryCode(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String region = telephony.getNetworkCountryIso();
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        return String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase(Locale.US)));
    }

    public static boolean isPhoneNumber(String text) {
        return !TextUtils.isEmpty(text) && text.matches("\\+?[0-9 ()\\-.]*[0-9][0-9 ()\\-.]*");
    }

    public static int parseInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /** A new id, unique in this app: the current time in milliseconds, or one more than the last id. */
    public static long generateId() {
        return lastId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }

    public static String getAppVersion() {
        Context context = getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getUserAgent() {
        return getAppContext().getPackageName() + "/" + getAppVersion() + " Android";
    }

    public static String decodeBase64(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /** Escapes a text for an XML attribute value. */
    public static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    /** Whether a UMS server is set up (the ums.base.url setting); without one XSI serves the directory. */
    public static boolean isUmsEnabled() {
        return !TextUtils.isEmpty(System.getProperty("ums.base.url"));
    }

    private static File contactStorageFile() {
        return new File(getAppContext().getFilesDir(), "contact_storage.xml");
    }

    /** Keeps the local copy of the contact storage XML. */
    public static synchronized void saveContactStorage(byte[] xml) {
        try {
            Files.write(contactStorageFile().toPath(), xml);
        } catch (IOException e) {
            Logger.error(TAG, "Contact storage not saved", e);
        }
    }

    /** The local copy of the contact storage XML, or null when none is kept. */
    public static synchronized byte[] loadContactStorage() {
        try {
            File file = contactStorageFile();
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            Logger.error(TAG, "Contact storage not read", e);
            return null;
        }
    }
}
