/*
 * Wraps libphonenumber's loose number comparison.
 */
package com.belrito.android.phone;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.MatchType;

/**
 * Phone number helpers.
 */
public class PhoneNumbers {

    /**
     * Loose equality: the two numbers match when libphonenumber finds them the same number, even
     * when one lacks the country code.
     */
    public static boolean isSameNumber(String first, String second) {
        // Null on either side is never a match, and libphonenumber is not asked.
        if (first == null || second == null) {
            return false;
        }
        MatchType match = PhoneNumberUtil.getInstance().isNumberMatch(first, second);
        // EXACT_MATCH, NSN_MATCH and SHORT_NSN_MATCH all count; only NO_MATCH and NOT_A_NUMBER
        // reject.
        return match != MatchType.NO_MATCH && match != MatchType.NOT_A_NUMBER;
    }
}
