package org.belrito.iris.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * The app's colours.
 */
public class ColorUtils {

    /** The colour of a colour resource. */
    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
