/*
 * Static helper that turns plain text into a Spannable whose web and e-mail addresses are
 * clickable links.
 */
package org.belrito.iris.text;

import android.text.SpannableString;
import android.text.util.Linkify;

/**
 * Formats a free text, such as a presence status, for a TextView.
 */
public final class TextFormatter {

    private TextFormatter() {
    }

    /** The text with its web and e-mail addresses made links; empty for null. */
    public static CharSequence format(String text) {
        SpannableString formatted = new SpannableString(text == null ? "" : text);
        // Linkify attaches its URL spans to the spannable copy in place; the source String is not
        // changed.
        Linkify.addLinks(formatted, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        return formatted;
    }
}
