/*
 * Sets up app-wide state when the process starts: it publishes the running instance, creates the
 * database manager and prepares the vCard image folder. It also loads the name-order settings into
 * AppUtils and asks the push service for a token. Screens use getContext and getDatabaseManager
 * after onCreate. refreshUnreadBadge sends a database change that screens showing unread counts
 * listen for.
 */
package org.belrito.iris.app;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.belrito.push.PushService;
import com.belrito.tconnect.R;

import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceStore;

import java.io.File;

/**
 * The application: holds the app-wide database.
 */
public class IrisApp extends Application {

    /**
     * Stays null until onCreate runs, so getContext returns null before that point.
     */
    private static IrisApp instance;

    /** Full mode: the whole client; Mobile Link mode: calling only, for users without a device profile. */
    public enum AppMode {
        FULL_MODE, ML_MODE
    }

    private DatabaseManager databaseManager;
    private boolean sessionActive;
    private AppMode appMode = AppMode.FULL_MODE;
    private String userName;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else in onCreate so that static access to the context is ready for
        // later code.
        instance = this;
        databaseManager = new DatabaseManager(this);
        // contact images from vCards are kept here
        File vCards = new File(getFilesDir(), "vcards");
        // Does nothing if the folder already exists. The path is stored again on every start.
        vCards.mkdirs();
        PreferenceStore.putString("VCARD_LOC", vCards.getPath());
        // the name order the user chose in the settings
        AppUtils.displayFirstNameFirst = PreferenceStore.getBoolean("displayFirstNameFirst", true);
        AppUtils.sortByFirstName = PreferenceStore.getBoolean("sortByFirstName", true);
        // the push service issues this device's token, which the push receiver keeps
        PushService.requestToken(this);
    }

    /** The running application, once created. */
    public static Context getContext() {
        return instance;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }

    public void setAppMode(AppMode appMode) {
        this.appMode = appMode;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }


    // Conversations screen

    /** Tells the screens that show the unread count to count again ("messagestatusupdate"). */
    public void refreshUnreadBadge() {
        // Sent as a non-self change under the URI named by the string resource, so any observer
        // registered for that URI counts again.
        databaseManager.dispatchChange(false, Uri.parse(getString(R.string.messagestatusupdate)));
    }
}
