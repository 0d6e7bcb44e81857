/*
 * Watches context-menu actions on the dialled-text field and, after a paste, calls the listener so
 * the pasted text can be cleaned.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import org.belrito.iris.listeners.OnDigitsCleanListener;

/** The field of the dialled text; after a paste it asks for the text to be cleaned. */
public class DialpadEditText extends AppCompatEditText {

    private OnDigitsCleanListener cleanListener;

    public DialpadEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDigitsCleanListener(OnDigitsCleanListener listener) {
        cleanListener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // super runs first, so the pasted text is already in the field when the listener is
        // called; its result is returned unchanged.
        boolean handled = super.onTextContextMenuItem(id);
        if (id == android.R.id.paste && cleanListener != null) {
            cleanListener.onCleanRequested();
        }
        return handled;
    }
}
