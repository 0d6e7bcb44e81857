/*
 * Builds AvatarDrawable instances by choosing the fill from a colour or the letters' hash, and the
 * text colour to contrast with that fill.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Color;

import com.belrito.tconnect.R;

import org.belrito.iris.util.ColorUtils;

/**
 * Makes the initials avatars of contacts that have no photo.
 */
public class AvatarDrawableFactory {

    /** Fills picked by the letters, so one contact keeps one colour. */
    private static final int[] FILLS = {0xFF1A73E8, 0xFF2E7D32, 0xFFC2185B, 0xFFEF6C00, 0xFF6A1B9A};

    /**
     * Used only to resolve the primary colour for text on a white fill.
     */
    private final Context context;

    public AvatarDrawableFactory(Context context) {
        this.context = context;
    }

    /**
     * The letters on a fill of the given colour (0: one picked by the letters), in white, or in the
     * primary colour on a white fill; style 1 is a circle, others a square.
     */
    public AvatarDrawable createAvatar(int sizePx, String letters, int color, int style) {
        // Null letters become "", whose hash is 0, so they take the first fill.
        String text = letters == null ? "" : letters;
        // The same letters always give the same hash, hence the same fill; "a" has hash 97, and 97
        // % 5 = 2 picks the third fill.
        int fill = color != 0 ? color : FILLS[Math.abs(text.hashCode()) % FILLS.length];
        // Only an exact white fill switches the letters to the primary colour; any other fill gets
        // white letters.
        int textColor = fill == Color.WHITE ? ColorUtils.getColor(context, R.color.PrimaryBackground) : Color.WHITE;
        return new AvatarDrawable(sizePx, text, fill, textColor, style);
    }
}
