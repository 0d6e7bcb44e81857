/*
 * Hands the app the process-wide controller after giving it the conference data provider, which
 * makeCall uses to resolve addresses placed without conference data.
 */
package com.belrito.android.common.calls.controller;

import android.content.Context;

/**
 * Sets up the calling module.
 */
public class CallingModule {

    /** The controller of the app's context, resolving dialled numbers through the provider. */
    public static ICallController init(Context context, IConferenceDataProvider provider) {
        CallController controller = CallController.getInstance();
        controller.setConferenceDataProvider(provider);
        return controller;
    }
}
