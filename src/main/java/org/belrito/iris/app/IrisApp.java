package org.belrito.iris.app;

import android.app.Application;
import android.content.Context;

/**
 * The application.
 */
public class IrisApp extends Application {

    private static IrisApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }
}
