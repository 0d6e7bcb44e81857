package org.belrito.iris.app;

import android.app.Application;
import android.content.Context;

import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.PreferenceStore;

import java.io.File;

/**
 * The application: holds the app-wide database.
 */
public class IrisApp extends Application {

    private static IrisApp instance;

    private DatabaseManager databaseManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        databaseManager = new DatabaseManager(this);
        // contact images from vCards are kept here
        File vCards = new File(getFilesDir(), "vcards");
        vCards.mkdirs();
        PreferenceStore.putString("VCARD_LOC", vCards.getPath());
    }

    /** The running application, once created. */
    public static Context getContext() {
        return instance;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
}
