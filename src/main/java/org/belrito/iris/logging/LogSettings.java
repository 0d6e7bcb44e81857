/*
 * Reads and writes the two logging switches and hands them to the calling module. Detailed logging
 * is kept in the app-wide PreferenceStore, and file logging in a private "log_settings" file.
 * apply() reads both values and passes them to ConnectionState and CallController, along with the
 * files folder and the app version. sendLogs separately dumps logcat into an e-mail for support.
 * There is one instance per process, built from the first context given.
 */
package org.belrito.iris.logging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.state.ConnectionState;
import com.belrito.android.logging.Logger;
import com.belrito.tconnect.R;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The log settings: detailed logging (the app's global setting "enable_logging", on unless switched
 * off) and, in their own settings file, logging to a file ("file_logging", off unless switched on).
 */
public class LogSettings {

    private static LogSettings instance;

    private final Context context;

    private LogSettings(Context context) {
        // Only the application context is kept, so the singleton never holds on to the activity
        // that first asked for it.
        this.context = context.getApplicationContext();
    }

    public static synchronized LogSettings getInstance(Context context) {
        if (instance == null) {
            instance = new LogSettings(context);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("log_settings", Context.MODE_PRIVATE);
    }

    /** Hands the stored settings to the calling module; file logs go to the app's files folder. */
    public void apply() {
        boolean detailed = isDetailedLoggingEnabled();
        ConnectionState.setLoggingEnabled(detailed);
        CallController.getInstance().setLoggingInfo(detailed, isFileLoggingEnabled(),
                context.getFilesDir().getPath(), AppUtils.getAppVersion());
    }

    // Settings: detailed logging and the logs sent to support

    public boolean isDetailedLoggingEnabled() {
        return PreferenceStore.getGlobalBoolean("enable_logging", true);
    }

    public void setDetailedLoggingEnabled(boolean enabled) {
        PreferenceStore.putGlobalBoolean("enable_logging", enabled);
        // The setting is applied at once, so the connection state and the call controller log at
        // the new level without waiting for another apply().
        apply();
    }

    /** Opens an e-mail to support with the app's log (logcat's copy of it) as its text. */
    public void sendLogs(Activity activity) {
        StringBuilder log = new StringBuilder();
        try {
            // "-d" dumps the buffered log and exits, so the read below reaches the end of the
            // stream. "-v time" prefixes each line with its timestamp.
            Process logcat = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time"});
            log.append(new String(AppUtils.readBytes(logcat.getInputStream()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed read still opens the mail, just with an empty body.
            Logger.error("LogSettings", "The log can't be read", e);
        }
        Intent mail = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_EMAIL, new String[] {activity.getString(R.string.support_email)})
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + AppUtils.getAppVersion())
                .putExtra(Intent.EXTRA_TEXT, log.toString());
        activity.startActivity(Intent.createChooser(mail, activity.getString(R.string.email_logs_to_support)));
    }

    public boolean isFileLoggingEnabled() {
        return prefs().getBoolean("file_logging", false);
    }

    public void setFileLoggingEnabled(boolean enabled) {
        // The value is only stored here; the calling module gets it at the next apply().
        prefs().edit().putBoolean("file_logging", enabled).apply();
    }
}
