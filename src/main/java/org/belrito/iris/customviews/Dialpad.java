/*
 * Builds a 3x4 grid of buttons in code and reports each key's position and tone to optional press
 * and long-press listeners. The listeners are read at press time, so setting them after
 * construction takes effect at once.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The twelve keys 1-9, *, 0, # in four rows. A key tells its position (0-11) and its tone: the
 * digit, 10 for * and 11 for #, the same values as ToneGenerator's DTMF tones.
 */
public class Dialpad extends LinearLayout {

    public interface OnDialKeyListener {
        void onDialKeyPressed(int position, int tone);
    }

    public interface OnDialKeyLongListener {
        void onDialKeyLongPressed(int position, int tone);
    }

    /**
     * The key order runs left to right, top to bottom; a position indexes straight into this
     * string.
     */
    private static final String KEYS = "123456789*0#";

    private OnDialKeyListener keyListener;
    private OnDialKeyLongListener keyLongListener;

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int row = 0; row < 4; row++) {
            LinearLayout keys = new LinearLayout(context);
            // Zero height with weight 1 makes the four rows share the pad's height equally.
            addView(keys, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            for (int column = 0; column < 3; column++) {
                // For example, row 3, column 1 gives position 10, which is '0' with tone 0.
                int position = row * 3 + column;
                char label = KEYS.charAt(position);
                // Digits map to their numeric value by subtracting '0'; '*' and '#' take 10 and
                // 11.
                int tone = label == '*' ? 10 : label == '#' ? 11 : label - '0';
                Button key = new Button(context);
                key.setText(String.valueOf(label));
                key.setOnClickListener(v -> {
                    if (keyListener != null) {
                        keyListener.onDialKeyPressed(position, tone);
                    }
                });
                key.setOnLongClickListener(v -> {
                    if (keyLongListener == null) {
                        // Returning false leaves the long press unconsumed when no long-press
                        // listener is set.
                        return false;
                    }
                    keyLongListener.onDialKeyLongPressed(position, tone);
                    return true;
                });
                // Zero width with weight 1 spreads the three keys evenly across each row.
                keys.addView(key, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
        }
    }

    public void setOnDialKeyListener(OnDialKeyListener listener) {
        keyListener = listener;
    }

    public void setOnDialKeyLongListener(OnDialKeyLongListener listener) {
        keyLongListener = listener;
    }
}
