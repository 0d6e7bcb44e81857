/*
 * Static helpers for the screens, reading app-wide state from the application context, resources,
 * PreferenceStore and the configuration held by ConfigManager. Feature switches come from three
 * sources: bool resources fixed per build, the ums.base.url system property, and flags in the
 * server configuration, which count as off while no configuration is loaded. The name helpers
 * build on each other: buildDisplayName and getContactDisplayName go through getDisplayName using
 * the displayFirstNameFirst order, and the initials helpers fall back to those names. The class
 * also owns process-wide UI state in static fields: one progress dialog, the id of the shown call
 * notification, and the sound flag.
 */
package org.belrito.iris.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.belrito.android.common.activity.CallUiHelper;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.directory.ContactInfo;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.belrito.tconnect.R;

import com.belrito.tconnect.R;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calling.CallingModuleManager;
import org.belrito.iris.contacts.ConnectionManager;
import org.belrito.iris.contacts.PresenceManager;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.http.ConfigManager;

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
    /**
     * The last id handed out by generateId; it is atomic so that concurrent callers never get the
     * same value.
     */
    private static final AtomicLong lastId = new AtomicLong();

    /** Whether lists and directory searches sort by first name; follows the stored "sortByFirstName". */
    public static boolean sortByFirstName;

    public static Context getAppContext() {
        return IrisApp.getContext();
    }

    /** Presence is served by UMS, so it is on when a UMS server is set up. */
    public static boolean isPresenceEnabled() {
        return isUmsEnabled();
    }

    /** Whether the extended (personal-assistant) presence states are offered: the configuration says. */
    public static boolean isExtendedPresenceEnabled() {
        ConfigDetailsBean config = ConfigManager.getInstance().getConfigDetails();
        // The configuration is null until it has been fetched, so every configuration-based
        // feature reads as off until then.
        return config != null && config.isPersonalAssistantEnabled();
    }

    /** Tints the drawable, when there is one, with a colour resource. */
    public static void tintDrawable(Drawable drawable, int colorRes) {
        if (drawable != null) {
            // SRC_ATOP paints the colour over the drawable's opaque pixels, keeping its shape and
            // transparency; the drawable passed in is changed in place.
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
        // Example: first " Sam " and last null give "Sam" + " " + "", trimmed to "Sam". Two empty
        // parts leave " ", which trims to "" and is returned as null.
        String name = (lastNameFirst ? last + " " + first : first + " " + last).trim();
        return TextUtils.isEmpty(name) ? null : name;
    }

    /** The name of a directory contact in the order the settings choose, else its IM id, else its number. */
    public static String buildDisplayName(ContactInfo info) {
        // The setting is negated because getDisplayName's flag means last name first.
        String name = getDisplayName(info.getFirstName(), info.getLastName(), !displayFirstNameFirst);
        if (name == null) {
            // With no name, the IM id wins over the number; the number itself may still be empty
            // or null.
            name = TextUtils.isEmpty(info.getImpId()) ? info.getNumber() : info.getImpId();
        }
        return name;
    }

    /** The country calling code of the network the phone is on, such as "1" or "91". */
    public static String getCountryCode(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // This is the region of the registered mobile network, which is empty when none is
        // registered; the locale's country then stands in.
        String region = telephony.getNetworkCountryIso();
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        // PhoneNumberUtil expects an upper-case region and returns 0 for an unknown or empty one,
        // so the result is then "0". Example: "in" becomes "IN", which gives "91".
        return String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase(Locale.US)));
    }

    public static boolean isPhoneNumber(String text) {
        // Allows one leading + followed by digits, spaces, brackets, dashes and dots, with at
        // least one digit. "+1 (555) 010-9999" passes; "()" and "555a" fail.
        return !TextUtils.isEmpty(text) && text.matches("\\+?[0-9 ()\\-.]*[0-9][0-9 ()\\-.]*");
    }

    public static int parseInt(String text, int defaultValue) {
        try {
            // Null text throws a NullPointerException here, which is caught like a bad number.
            // parseInt(null, 5) and parseInt("x", 5) both give 5; " 42 " gives 42.
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /** A new id, unique in this app: the current time in milliseconds, or one more than the last id. */
    public static long generateId() {
        // Example: with a last id of 1000 and a clock of 1000, the result is 1001; with a clock of
        // 5000, it is 5000. Ids therefore rise strictly, even within one millisecond or when the
        // clock steps back.
        return lastId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }

    public static String getAppVersion() {
        Context context = getAppContext();
        try {
            // This is the manifest's versionName; a missing package gives "" rather than an
            // exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getUserAgent() {
        // The form is "<package>/<version> Android"; with an empty version it reads "<package>/
        // Android".
        return getAppContext().getPackageName() + "/" + getAppVersion() + " Android";
    }

    public static String decodeBase64(String text) {
        // Decodes with the standard alphabet and reads the bytes as UTF-8; malformed Base64 makes
        // Base64.decode throw IllegalArgumentException.
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /** Escapes a text for an XML attribute value. */
    public static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        // & is replaced first so that the ampersands of the later entities are not escaped again:
        // "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Reads to the end in 8192-byte chunks and then closes the stream, so the caller hands the
     * stream over; the whole content is held in memory.
     */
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
        // The JVM system property is read on every call, so a change takes effect at the next
        // check.
        return !TextUtils.isEmpty(System.getProperty("ums.base.url"));
    }

    public static boolean isNetworkAvailable() {
        return ConnectionManager.getActiveNetworkInfo(getAppContext()) != null;
    }

    /** The UCaaS server, a setting that is empty unless the deployment has one. */
    public static String getUcaasUrl() {
        return PreferenceStore.getString("UCAAS_URL", null);
    }

    /** Whether this build offers calling. */
    public static boolean isCallingEnabled() {
        return getAppContext().getResources().getBoolean(R.bool.callingenabled);
    }

    /** Takes a reseller's branding into use. */
    public static void applyBranding(DynamicBrandingResponse response) {
        ColorUtils.setBrandingResponse(response);
    }

    /**
     * The single progress dialog tracked app-wide; it holds its activity until it is dismissed.
     */
    private static ProgressDialog progressDialog;

    public static void showProgressDialog(Activity activity, String message) {
        // Any previous dialog is closed first, so only one is ever tracked and none is left
        // unreachable.
        dismissProgressDialog();
        // The dialog is indeterminate and not cancelable: back cannot close it, only
        // dismissProgressDialog.
        progressDialog = ProgressDialog.show(activity, null, message, true, false);
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private static File contactStorageFile() {
        return new File(getAppContext().getFilesDir(), "contact_storage.xml");
    }

    /** Keeps the local copy of the contact storage XML. */
    public static synchronized void saveContactStorage(byte[] xml) {
        try {
            // Replaces the whole file. A failed write is only logged, so callers never see the
            // error.
            Files.write(contactStorageFile().toPath(), xml);
        } catch (IOException e) {
            Logger.error(TAG, "Contact storage not saved", e);
        }
    }

    /** The local copy of the contact storage XML, or null when none is kept. */
    public static synchronized byte[] loadContactStorage() {
        try {
            File file = contactStorageFile();
            // A missing file means nothing has been saved yet and gives null, the same as a read
            // error.
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            Logger.error(TAG, "Contact storage not read", e);
            return null;
        }
    }

    // Calling: the deployment, and the ongoing notification of a call or a meeting (a room call)

    private static final String CALL_CHANNEL = "calls";
    private static final int CALL_NOTIFICATION_ID = 1001;
    private static final int MEETING_NOTIFICATION_ID = 1002;
    /**
     * The id of the notification now shown, or 0 when none is shown; both active checks compare
     * against it.
     */
    private static int shownCallNotification;

    public static boolean isUcaasEnabled() {
        return getAppContext().getResources().getBoolean(R.bool.ucaasenabled);
    }

    public static boolean isCallNotificationActive() {
        return shownCallNotification == CALL_NOTIFICATION_ID;
    }

    public static boolean isMeetingNotificationActive() {
        return shownCallNotification == MEETING_NOTIFICATION_ID;
    }

    /**
     * Shows the ongoing notification of the current call again, or removes it when no call is up;
     * action names what changed. Tapping it opens the call screen of the home activity; with call
     * controls on, its button ends the calls.
     */
    public static void updateNotification(Context context, String action) {
        Logger.d(TAG, "Update the ongoing notification: " + action);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The old notification is removed first, so switching between a call and a meeting never
        // leaves both showing.
        manager.cancel(shownCallNotification);
        shownCallNotification = 0;
        CallController controller = CallController.getInstance();
        Call call = controller.getCurrentCall();
        if (call == null) {
            // With no current call, the notification stays removed and the id stays 0.
            return;
        }
        boolean meeting = call.isRoomCall();
        if (Build.VERSION.SDK_INT >= 26) {
            // From Android 8 a notification needs a channel, and low importance shows it without
            // sound. Creating an existing channel again leaves its settings as they are.
            manager.createNotificationChannel(new NotificationChannel(CALL_CHANNEL,
                    context.getString(R.string.call_ongoing), NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CALL_CHANNEL) : new Notification.Builder(context);
        builder.setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setOngoing(true)
                .setContentTitle(context.getString(meeting ? R.string.meeting_ongoing : R.string.call_ongoing))
                .setContentText(meeting ? controller.getRoomCallName(call) : call.getDisplayName());
        if (controller.getHomeActivity() != null) {
            // SINGLE_TOP hands the intent to a home activity that is already on top, instead of
            // starting another one.
            Intent intent = new Intent(context, controller.getHomeActivity()).setAction(CallUiHelper.ACTION_SHOW_CALL)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is required from Android 12. UPDATE_CURRENT refreshes the extras of a
            // matching PendingIntent that already exists.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            if (isCallControlNotificationSupported() && isCallControlNotificationEnabled()) {
                Intent end = new Intent(context, controller.getHomeActivity()).setAction(CallUiHelper.ACTION_END_CALL)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 1, unlike the tap's 0, keeps this PendingIntent apart from the
                // tap's.
                builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.call_end),
                        PendingIntent.getActivity(context, 1, end, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        // The id is recorded before notify so that the next update cancels this notification.
        shownCallNotification = meeting ? MEETING_NOTIFICATION_ID : CALL_NOTIFICATION_ID;
        manager.notify(shownCallNotification, builder.build());
    }

    // Profile screen: feature switches, names, tints, presence and rooms

    /** Whether this build leaves out the group, favourite and room actions (a branding switch). */
    public static boolean isRestrictedMode() {
        return getAppContext().getResources().getBoolean(R.bool.restrictedmode);
    }

    /** Chat runs over UMS, so it is on when a UMS server is set up. */
    public static boolean isMessagingEnabled() {
        return isUmsEnabled();
    }

    /** SMS goes through the message gateway of the configuration. */
    public static boolean isSmsEnabled() {
        ConfigDetailsBean config = ConfigManager.getInstance().getConfigDetails();
        return config != null && config.isMessageGatewayEnabled();
    }

    /**
     * Whether room calls are open to the user (UCaaS, a meet-me bridge or a UVS licence), so a room
     * can be joined without a number to dial.
     */
    public static boolean canJoinAnyRoom() {
        return CallingModuleManager.getInstance().isCallAvailable();
    }

    /** UCaaS rooms are joined by their id rather than dialled, so the room actions read "join". */
    public static boolean isJoinRoomMode() {
        return isUcaasEnabled();
    }

    /** A copy of the drawable tinted with a colour resource; null when there is no such drawable. */
    public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(getAppContext(), drawableRes);
        if (drawable != null) {
            // mutate() gives this copy its own state, so the tint leaves other drawables loaded
            // from the same resource unchanged.
            drawable = drawable.mutate();
            tintDrawable(drawable, colorRes);
        }
        return drawable;
    }

    /** Tints the view's image with a colour resource. */
    public static void tintImageView(ImageView view, int colorRes) {
        view.setColorFilter(ColorUtils.getColor(getAppContext(), colorRes), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * The name shown of a contact outside the user's directory: the first name and the initial of
     * the last one, such as "Sam O.", else the name of buildDisplayName.
     */
    public static String getPublicDisplayName(ContactInfo info) {
        if (TextUtils.isEmpty(info.getFirstName())) {
            return buildDisplayName(info);
        }
        // Example: "Sam" and "Okafor" give "Sam O."; with no last name, just "Sam".
        return TextUtils.isEmpty(info.getLastName()) ? info.getFirstName()
                : info.getFirstName() + " " + info.getLastName().charAt(0) + ".";
    }

    /** The initials of the contact's name, such as "SO", else the first letter of its display name. */
    public static String getAvatarText(ContactInfo info) {
        StringBuilder initials = new StringBuilder();
        // Example: "sam" and "okafor" give "so", upper-cased to "SO" below; one empty part gives a
        // single initial.
        for (String part : new String[] {info.getFirstName(), info.getLastName()}) {
            if (!TextUtils.isEmpty(part)) {
                initials.append(part.charAt(0));
            }
        }
        if (initials.length() == 0) {
            String name = buildDisplayName(info);
            // With no name parts, this is the first letter of the IM id or the number; an empty
            // name leaves "".
            initials.append(TextUtils.isEmpty(name) ? "" : name.substring(0, 1));
        }
        return initials.toString().toUpperCase(Locale.getDefault());
    }

    /** The presence as shown while the app is offline: offline, keeping the known location. */
    public static PresenceBean toOfflinePresence(PresenceBean presence) {
        // A new bean is built, so the given presence is left as it is; only its location carries
        // over.
        PresenceBean offline = new PresenceBean(PresenceManager.presenceLabel(PresenceBean.PresenceType.PRESENCE_OFFLINE));
        offline.setLocation(presence.getLocation());
        return offline;
    }

    /** The id of a room: the conference id when there is one, else the user id of its owner; null without either. */
    public static String getRoomId(String conferenceId, String userId) {
        if (!TextUtils.isEmpty(conferenceId)) {
            return conferenceId;
        }
        // Empty strings count as missing, so "" is never returned as an id.
        return TextUtils.isEmpty(userId) ? null : userId;
    }

    // Dialpad screen: icons, the device class and dialled numbers

    /** The tinted drawable, dimmed as an item that is not selected. */
    public static Drawable getUnselectedTintedDrawable(int drawableRes, int colorRes) {
        Drawable drawable = getTintedDrawable(drawableRes, colorRes);
        // An alpha of 138 out of 255 is about 54% opacity; the drawable was mutated, so the
        // dimming stays on this copy.
        drawable.setAlpha(138);
        return drawable;
    }

    public static boolean isTablet() {
        return getAppContext().getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * A dialled number without its formatting: spaces, brackets, dashes and dots go; a text with
     * letters or an @ (an address) is only trimmed.
     */
    public static String cleanNumber(String number) {
        if (number == null) {
            return "";
        }
        // \p{L} matches a letter in any script. Example: "(555) 010-9999" becomes "5550109999",
        // and "+1 555.0100" becomes "+15550100" because the + stays. "sam@host " only loses its
        // trailing space.
        return number.matches(".*[\\p{L}@].*") ? number.trim() : number.replaceAll("[\\s().\\-]", "");
    }

    // Call history and voicemail screens: names, numbers and initials of callers

    /**
     * Up to two initials for an avatar: of the name and the second name, or of the first two
     * words of the name when there is no second one, e.g. "SO" for "Sam Okafor"; "" for none.
     */
    public static String getInitials(String name, String second) {
        StringBuilder initials = new StringBuilder();
        // Both parts are joined into one text, so a missing second name falls back to the words of
        // the name itself.
        String text = (name == null ? "" : name) + " " + (second == null ? "" : second);
        for (String word : text.trim().split("\\s+")) {
            // Stops at two: "Anna Maria Lopez" gives "AM". Two nulls give an empty text, whose
            // split yields one empty word that is skipped, so the result is "".
            if (!word.isEmpty() && initials.length() < 2) {
                initials.append(word.charAt(0));
            }
        }
        return initials.toString().toUpperCase(Locale.getDefault());
    }

    /** The contact's first and last name in the order the settings choose, else its display name, else its number. */
    public static String getContactDisplayName(Contact contact) {
        String name = getDisplayName(contact.getFirstName(), contact.getLastName(), !displayFirstNameFirst);
        if (name != null) {
            return name;
        }
        // This last fallback may still be empty or null when the contact holds no number.
        return TextUtils.isEmpty(contact.getDisplayName()) ? contact.getNumber() : contact.getDisplayName();
    }

    public static String getContactInitials(Contact contact) {
        // Built from the shown name, so a contact shown by its number gets digits as initials.
        return getInitials(getContactDisplayName(contact), null);
    }

    /** The name of a call log entry's caller: the matched contact's, else the one the entry holds. */
    public static String getDisplayName(CallLogInfo info, Contact contact) {
        // A matched contact always wins, even when the entry carries its own name.
        return contact != null ? getContactDisplayName(contact) : info.getName();
    }

    /** The number of a call log entry's caller, else the matched contact's number. */
    public static String getDisplayNumber(CallLogInfo info, Contact contact) {
        // The entry's number wins when present; with no number and no contact, the entry's empty
        // value is returned.
        if (!TextUtils.isEmpty(info.getCallerNumber()) || contact == null) {
            return info.getCallerNumber();
        }
        return contact.getNumber();
    }

    // Settings: the screen's switches, resources, the name order and choices

    /** Whether contact names show the first name first; follows the stored "displayFirstNameFirst". */
    public static boolean displayFirstNameFirst = true;

    /** The label of the outgoing call option 3: calls placed by the app over VoIP. */
    public static String getExternalDialerLabel() {
        // voip_dialer is a format string that takes the app name.
        return getAppContext().getString(R.string.voip_dialer, getAppContext().getString(R.string.app_name));
    }

    public static boolean canUpdatePassword() {
        ConfigDetailsBean config = ConfigManager.getInstance().getConfigDetails();
        return config != null && config.isUpdatePasswordEnabled();
    }

    /**
     * Whether the ongoing call notification can carry call controls: from Android 7 its buttons
     * show without the user expanding it.
     */
    public static boolean isCallControlNotificationSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isCallControlNotificationEnabled() {
        // On unless the user has switched it off.
        return PreferenceStore.getBoolean("call_control_notification", true);
    }

    public static boolean getBooleanResource(Context context, int boolRes, boolean defaultValue) {
        try {
            // A missing resource id gives defaultValue instead of a Resources.NotFoundException.
            return context.getResources().getBoolean(boolRes);
        } catch (Resources.NotFoundException e) {
            return defaultValue;
        }
    }

    public static String getStringResource(Context context, int stringRes, String defaultValue) {
        try {
            return context.getString(stringRes);
        } catch (Resources.NotFoundException e) {
            return defaultValue;
        }
    }

    /** A dialog with the title and one choice of the items, the checked one marked. */
    public static void showSingleChoiceDialog(Context context, CharSequence[] items, int checked, String title,
                                              DialogInterface.OnClickListener listener) {
        // The listener gets the index of the tapped item; a choice does not close the dialog by
        // itself.
        new AlertDialog.Builder(context).setTitle(title).setSingleChoiceItems(items, checked, listener).show();
    }

    // Conversations screen: panes, rooms, confirmations, context menus and the message sound

    /** Whether screens show a list and its chosen item side by side: the home screen has one content frame. */
    public static boolean isDualPane() {
        // This is always false, so callers always take the single-pane path.
        return false;
    }

    /** Whether the call room option needs no bridge or room of the contact: UCaaS rooms are joined by their id. */
    public static boolean isCallRoomCheckSkipped() {
        return isUcaasEnabled();
    }

    /** Whether the user (an IM id) can leave the rooms joined: a signed-in user whose configuration offers rooms. */
    public static boolean canLeaveRooms(String userId) {
        ConfigDetailsBean config = ConfigManager.getInstance().getConfigDetails();
        // Needs both a non-empty IM id and a loaded configuration with rooms switched on.
        return !TextUtils.isEmpty(userId) && config != null && config.isMyRoomEnabled();
    }

    /** Asks the question; both buttons go to the listener, which tells them apart by the button. */
    public static void showConfirmDialog(Activity activity, String title, String message, String positive,
                                         String negative, DialogInterface.OnClickListener listener) {
        // The listener's which argument is BUTTON_POSITIVE or BUTTON_NEGATIVE; cancelling with
        // back calls neither.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(positive, listener).setNegativeButton(negative, listener).show();
    }

    /** Opens the view's context menu, which the fragment builds and handles. */
    public static void showContextMenu(Fragment fragment, View view) {
        // Registering first makes the fragment's onCreateContextMenu build this view's menu when
        // it opens.
        fragment.registerForContextMenu(view);
        view.showContextMenu();
    }

    /** Opens the view's context menu with the data, which the menu reads as the view's R.id.data tag. */
    public static void showContextMenuWithData(Fragment fragment, View view, Bundle data) {
        // The tag is set before the menu opens, so the handler can read the data from the view it
        // is given.
        view.setTag(R.id.data, data);
        showContextMenu(fragment, view);
    }

    /** Whether the next update of the conversations plays the new-message sound. */
    public static boolean playMessageSound;

    /** Plays a raw sound resource once. */
    public static void playSound(int rawRes) {
        MediaPlayer player = MediaPlayer.create(getAppContext(), rawRes);
        if (player != null) {
            // Releasing on completion frees the player once the sound ends; when create cannot
            // prepare the sound it returns null, and nothing plays.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
