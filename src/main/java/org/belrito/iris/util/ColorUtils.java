/*
 * Keeps the reseller branding in a lazily loaded, synchronized static field, and resolves colour
 * resources for views. The branding is set through AppUtils.applyBranding, or else parsed from the
 * string stored under KEY_DYNAMIC_BRANDING. resetTheme clears it so the next read parses the
 * stored string again. The XSI getters take their endpoint and path from that branding. The
 * remaining helpers build tints, state lists and gradients from colour resources.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.tconnect.R;

/**
 * The app's colours and the reseller branding it shows.
 */
public class ColorUtils {

    /**
     * The cached branding; null until it is set or read from storage.
     */
    private static DynamicBrandingResponse branding;

    /** The branding in use, else the stored one, else null. */
    public static synchronized DynamicBrandingResponse getBrandingResponse() {
        // Only null triggers the read, so a stored branding is parsed once and kept until
        // resetTheme; with nothing stored, each call tries again.
        if (branding == null) {
            String stored = PreferenceStore.getString("KEY_DYNAMIC_BRANDING", null);
            if (!TextUtils.isEmpty(stored)) {
                branding = DynamicBrandingResponse.fromString(stored);
            }
        }
        return branding;
    }

    /**
     * Package-private, so other packages go through AppUtils.applyBranding. It changes only the
     * cached copy, not the stored string.
     */
    static synchronized void setBrandingResponse(DynamicBrandingResponse response) {
        branding = response;
    }

    /** Drops the branding in use, so the stored one is read again. */
    public static synchronized void resetTheme(Context context) {
        branding = null;
    }

    public static String getXsiEndpointUrl() {
        DynamicBrandingResponse response = getBrandingResponse();
        // Null whenever there is no branding, in use or stored.
        return response == null ? null : response.getXsiEndpointUrl();
    }

    public static String getXsiActionsPath() {
        DynamicBrandingResponse response = getBrandingResponse();
        return response == null ? null : response.getXsiActionsPath();
    }

    /** The colour of a colour resource. */
    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /** Gives the view a top-to-bottom gradient of the two colours, centred at (centerX, centerY). */
    public static void applyGradient(Context context, View view, int startColorRes, int endColorRes, float centerX, float centerY) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {getColor(context, startColorRes), getColor(context, endColorRes)});
        // The centre values are fractions of the view's size from 0 to 1; 0.5 and 0.5 is the
        // middle.
        gradient.setGradientCenter(centerX, centerY);
        view.setBackground(gradient);
    }

    // Dialpad screen: button backgrounds

    public static void applyCallButtonTheme(Context context, ImageButton button) {
        // Tints only the button's background, not its icon; the list holds one colour for every
        // state.
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(getColor(context, R.color.CallButton)));
    }

    public static void applyButtonTheme(Context context, ImageButton button) {
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(getColor(context, R.color.ContentBackground)));
    }

    // Voicemail screen

    /** Tints the view's image with the colour while it is selected, and with the colour dimmed as unselected items are otherwise. */
    public static void tintSelectableImage(ImageView view, int colorRes) {
        int color = getColor(view.getContext(), colorRes);
        // States match in order and the empty set matches everything, so it must come last. The
        // unselected alpha of 138 out of 255 matches AppUtils.getUnselectedTintedDrawable.
        view.setImageTintList(new ColorStateList(new int[][] {{android.R.attr.state_selected}, {}},
                new int[] {color, Color.argb(138, Color.red(color), Color.green(color), Color.blue(color))}));
    }

    /** Tints a state-list drawable in place: one colour while pressed, the other otherwise. */
    public static void tintSelector(Context context, Drawable drawable, int normalColorRes, int pressedColorRes) {
        // The same order rule applies: pressed comes first, and the normal colour is the
        // catch-all.
        drawable.setTintList(new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}},
                new int[] {getColor(context, pressedColorRes), getColor(context, normalColorRes)}));
    }
}
