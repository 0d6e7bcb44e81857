package org.belrito.iris.app;

import android.app.Application;
import android.content.Context;

import org.belrito.iris.datamodel.db.DatabaseManager;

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
    }

    /** The running application, once created. */
    public static Context getContext() {
        return instance;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
}
