package org.belrito.iris.datamodel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    @Test
    public void contactWithNumbersAndGroupRoundTrips() {
        DatabaseManager db = ((IrisApp) RuntimeEnvironment.getApplication()).getDatabaseManager();

        Contact contact = new Contact();
        contact.setContactId("ann@example.test");
        contact.setJid("ann@example.test");
        contact.setPrivateId("11");
        contact.setDisplayName("Ann Lee");
        ArrayList<ContactNumber> numbers = new ArrayList<>();
        numbers.add(number(2, "5550100"));
        numbers.add(number(8, "5550199"));
        contact.setNumbers(numbers);
        ContactDetails details = new ContactDetails();
        details.setTitle("Engineer");
        contact.setDetails(details);
        db.saveContact(contact);

        ContactGroup group = new ContactGroup();
        group.setId("7");
        group.setDisplayName("Team");
        db.insertGroup(group);
        db.updateContactGroups(contact, Collections.singletonList(group));

        Contact read = db.getContact("ANN@example.test");
        assertEquals("Ann Lee", read.getDisplayName());
        assertEquals("Engineer", read.getDetails().getTitle());
        assertEquals(2, read.getNumbers().size());
        assertEquals(8, read.getNumbers().get(1).getType().intValue());
        assertEquals("5550199", read.getNumbers().get(1).getAddress());
        assertEquals("11", db.getContactByAnyNumber("5550199").getPrivateId());

        List<ContactGroup> groups = db.getGroupsForContact("11");
        assertEquals(Collections.singletonList(group), groups);
        assertEquals("Team", groups.get(0).getDisplayName());
        assertEquals("11", groups.get(0).getMembers().get(0).getPrivateId());

        db.addFavorite("ann@example.test");
        assertTrue(db.isFavoriteByImpId("ann@example.test"));
        assertEquals("11", db.getFavorites().get(0).getPrivateId());
    }

    private static ContactNumber number(int type, String address) {
        ContactNumber number = new ContactNumber();
        number.setType(type);
        number.setAddress(address);
        return number;
    }
}
