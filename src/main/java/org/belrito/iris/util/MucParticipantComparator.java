/*
 * Orders MUCParticipant objects by the display name AppUtils builds from first and last name,
 * using String.compareTo, so the order is case-sensitive and follows character codes.
 */
package org.belrito.iris.util;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.MUCParticipant;

import java.util.Comparator;

/**
 * Implementation of {@link Comparator} for {@link MUCParticipant}
 */
public class MucParticipantComparator implements Comparator {

    /**
     * The casts run outside the try below, so an argument that is not a MUCParticipant throws
     * ClassCastException to the caller.
     */
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareDisplayNames((MUCParticipant) lhs, (MUCParticipant) rhs);
    }

    public int compareDisplayNames(MUCParticipant lhs, MUCParticipant rhs) {
        int result = 0;
        try {
            String lhsDisplayName = null, rhsDisplayName = null;
            if (lhs != null) {
                lhsDisplayName = AppUtils.getDisplayName(lhs.getFirstName(),
                        lhs.getLastName(), false);
            }

            if (rhs != null) {
                rhsDisplayName = AppUtils.getDisplayName(rhs.getFirstName(),
                        rhs.getLastName(), false);
            }

            if (lhsDisplayName != null && rhsDisplayName != null)
                result = lhsDisplayName.compareTo(rhsDisplayName);
            else if (lhsDisplayName != null)
                result = lhsDisplayName.compareTo(rhsDisplayName);
            else
                result = rhsDisplayName.compareTo(lhsDisplayName);
        } catch (Exception e) {
            // Any exception while building or comparing the names is only logged; result stays 0
            // and the pair counts as equal.
            Logger.error("MucParticipantComparator", e
                    .getMessage(), e);
        }

        return result;
    }
}
