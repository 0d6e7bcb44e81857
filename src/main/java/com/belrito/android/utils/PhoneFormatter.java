/*
 * Reformats the "+" numbers inside a text with libphonenumber, leaving the other words alone.
 */
package com.belrito.android.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Phone numbers as shown.
 */
public final class PhoneFormatter {

    private PhoneFormatter() {
    }

    /**
     * The text with each international number in it (one with a "+") in the international form,
     * e.g. "+12025550112" as "+1 202-555-0112"; other words stay as they are.
     */
    public static String format(String text) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        // Split on single spaces, so runs of spaces give empty words that are joined back
        // unchanged; a null text throws.
        String[] words = text.split(" ");
        for (int i = 0; i < words.length; i++) {
            if (words[i].startsWith("+")) {
                try {
                    // "ZZ" means no default region, so only numbers that carry their own country
                    // code parse; the formatted number holds spaces of its own.
                    words[i] = util.format(util.parse(words[i], "ZZ"), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                } catch (NumberParseException e) {
                    // not a number: shown as it is
                }
            }
        }
        return String.join(" ", words);
    }
}
