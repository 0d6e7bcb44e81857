/*
 * Gives the calling module the call screen's background colour through its ColorProvider hook,
 * resolving the platform's dark background from the app context.
 */
package org.belrito.iris.util;

import android.support.v4.content.ContextCompat;

import com.belrito.android.common.calls.controller.ColorProvider;

/**
 * The app's colours for the call screen.
 */
public class AppColorProvider implements ColorProvider {

    @Override
    public int getCallBackgroundColor() {
        return ContextCompat.getColor(AppUtils.getAppContext(), android.R.color.background_dark);
    }
}
