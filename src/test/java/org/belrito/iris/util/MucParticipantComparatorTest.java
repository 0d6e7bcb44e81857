/*
 * Checks under Robolectric that MucParticipantComparator orders MUCParticipant objects by their
 * first constructor argument, and that a null first argument compares equal to any other
 * participant.
 */
package org.belrito.iris.util;

import static org.junit.Assert.assertEquals;

import com.belrito.android.umslibrary.model.MUCParticipant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MucParticipantComparatorTest {

    @Test
    @SuppressWarnings("unchecked")
    public void sortsParticipantsByDisplayName() {
        MUCParticipant carol = new MUCParticipant("Carol", "Jones");
        MUCParticipant alice = new MUCParticipant("Alice", "Zed");
        // The second arguments (Zed, null, Jones) would give another order, so the expected Alice,
        // Bob, Carol shows that only the first argument decides.
        MUCParticipant bob = new MUCParticipant("Bob", null);
        List<MUCParticipant> list = new ArrayList<>(Arrays.asList(carol, alice, bob));

        Collections.sort(list, new MucParticipantComparator());

        assertEquals(Arrays.asList(alice, bob, carol), list);
    }

    @Test
    public void nameMissingComparesEqual() {
        MucParticipantComparator comparator = new MucParticipantComparator();
        // Zero is expected although the other participant has a name, so a null one sorts neither
        // first nor last.
        assertEquals(0, comparator.compare(new MUCParticipant(null, null), new MUCParticipant("Ann", "B")));
    }
}
