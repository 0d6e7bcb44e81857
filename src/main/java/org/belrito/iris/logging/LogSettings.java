package org.belrito.iris.logging;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.state.ConnectionState;

import org.belrito.iris.util.AppUtils;

/**
 * The user's log settings, kept in their own settings file: detailed logging ("detailed_logging",
 * on unless switched off) and logging to a file ("file_logging", off unless switched on).
 */
public class LogSettings {

    private static LogSettings instance;

    private final Context context;

    private LogSettings(Context context) {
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
        boolean detailed = prefs().getBoolean("detailed_logging", true);
        ConnectionState.setLoggingEnabled(detailed);
        CallController.getInstance().setLoggingInfo(detailed, isFileLoggingEnabled(),
                context.getFilesDir().getPath(), AppUtils.getAppVersion());
    }

    public boolean isFileLoggingEnabled() {
        return prefs().getBoolean("file_logging", false);
    }

    public void setFileLoggingEnabled(boolean enabled) {
        prefs().edit().putBoolean("file_logging", enabled).apply();
    }
}
