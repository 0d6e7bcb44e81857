/*
 * Draws a string of letters centred on a filled circle or square that fills its bounds. The
 * colours are fixed at construction, while the sizes follow the bounds at each draw. The intrinsic
 * size is a single square edge.
 */
package org.belrito.iris.customviews;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A contact's initials on a filled circle (style 1) or square (other styles), shown in place of a
 * photo. AvatarDrawableFactory makes them.
 */
public class AvatarDrawable extends Drawable {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String letters;
    private final int size;
    private final int style;

    AvatarDrawable(int size, String letters, int fillColor, int textColor, int style) {
        this.size = size;
        this.letters = letters;
        this.style = style;
        fill.setColor(fillColor);
        text.setColor(textColor);
        text.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (style == 1) {
            // The radius is half the shorter side, so the circle fits inside non-square bounds
            // without clipping.
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, fill);
        } else {
            canvas.drawRect(bounds, fill);
        }
        // The text is 40% of the shorter side: bounds of 100x60 give 24 px text.
        text.setTextSize(Math.min(bounds.width(), bounds.height()) * 0.4f);
        // ascent is negative, so subtracting half of (descent + ascent) moves the baseline down
        // until the glyphs sit centred vertically.
        canvas.drawText(letters, bounds.exactCenterX(), bounds.exactCenterY() - (text.descent() + text.ascent()) / 2, text);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha applies to both paints, so the fill and the letters fade together.
        fill.setAlpha(alpha);
        text.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the fill takes the colour filter; the letters keep their colour.
        fill.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the circle style leaves the corners of the bounds undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
