/*
 * Checks ContactsManager against the UMS and XSI servers of the example rule. It covers reading
 * the contact storage into the local database, uploading favourite and group changes, lookups by
 * number and id, combined local and directory search, and the user's own vCard. The helpers turn
 * callback APIs into blocking calls: load() waits for a DataLoadListener's list, and upload()
 * waits for a ContactStorageListener's status code. Writes are checked on both sides, in
 * serverStorage() as UMS holds it and through ContactsManager's own queries.
 */
package org.belrito.iris.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.XsiServer;
import com.belrito.android.xsilibrary.directory.ContactInfo;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactGroup;
import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.http.ContactStorageListener;
import org.belrito.iris.listener.ContactSearchListener;
import org.belrito.iris.listener.DataLoadListener;
import org.belrito.iris.testing.TestSupport;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsManagerTest {

    /**
     * One contact, p1, with a work phone, a jid and a state and country. It is the only member of
     * group g1 "Team" and a favourite with q="0".
     */
    private static final String STORAGE = "<addressbook timestamp=\"t0\"><contacts>"
            + "<contact id=\"p1\"><display_name>Lee Tanaka</display_name><first_name>Lee</first_name>"
            + "<last_name>Tanaka</last_name><state>CA</state><country>US</country>"
            + "<communication type=\"work_phone\">+12025550111</communication>"
            + "<communication type=\"jid\">lee.tanaka@example.com</communication></contact>"
            + "</contacts><groups><group q=\"0\" display_name=\"Team\" id=\"g1\"><member id=\"p1\"/></group></groups>"
            + "<favourites><favourite q=\"0\" id=\"p1\"/></favourites></addressbook>";

    @Rule
    public final TestSupport.Servers servers = TestSupport.Servers.example();

    private ContactsManager contacts;

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn();
        contacts = ContactsManager.getInstance();
    }

    /** Puts the contact storage on the UMS stand-in as an earlier session of the user left it. */
    private void storeOnServer(String xml) throws Exception {
        // Uses the same t0 timestamp key the sign-in reads, so the storage is picked up as the
        // starting state.
        servers.ums("contactstorage?timestamp=t0", TestSupport.USER, xml);
    }

    /** The contact storage as UMS now holds it. */
    private String serverStorage() throws Exception {
        // With a null body, the call returns the storage as UMS holds it after any uploads.
        return servers.ums("contactstorage", TestSupport.USER, null);
    }

    private List<?> load(java.util.function.Consumer<DataLoadListener> loader) throws Exception {
        AtomicReference<List<?>> data = new AtomicReference<>();
        // data::set serves as the listener, so the first list reported ends the wait. A loader
        // that reports only null would keep the test waiting.
        loader.accept(data::set);
        TestSupport.waitFor(() -> data.get() != null);
        return data.get();
    }

    private int upload(java.util.function.Consumer<ContactStorageListener> change) throws Exception {
        // 0 means nothing reported yet, so a listener that reports 0 cannot end the wait.
        AtomicInteger code = new AtomicInteger();
        change.accept(code::set);
        TestSupport.waitFor(() -> code.get() != 0);
        return code.get();
    }

    @Test
    public void contactStorageIsReadFromTheServerAndSaved() throws Exception {
        storeOnServer(STORAGE);

        // The load runs in the background, so the test polls until the contact can be found by
        // jid.
        contacts.loadContacts();

        TestSupport.waitFor(() -> contacts.getContactByJid("lee.tanaka@example.com") != null);
        Contact lee = contacts.getContactByJid("lee.tanaka@example.com");
        assertEquals("Lee Tanaka", lee.getDisplayName());
        assertEquals("CA", lee.getAddress().getState());
        assertEquals("US", lee.getAddress().getCountry());
        List<?> groups = load(contacts::loadGroups);
        assertEquals("Team", ((ContactGroup) groups.get(0)).getDisplayName());
        // Group members point to the contact's private id, p1, not to its jid.
        assertEquals("p1", ((ContactGroup) groups.get(0)).getMembers().get(0).getPrivateId());
        assertEquals(1, load(contacts::loadFavorites).size());
    }

    @Test
    public void favouritesAndGroupsAreUploaded() throws Exception {
        storeOnServer(STORAGE);
        // This user is in no seeded storage; the contact info comes from UserProfileManager, so
        // adding it as a favourite must also store the contact.
        ContactInfo sam = UserProfileManager.getInstance().getContactInfoByImpId("sam.okafor@example.com");

        assertEquals(200, upload(listener -> contacts.updateFavorite(sam, true, listener)));
        Contact stored = contacts.getContactByJid("sam.okafor@example.com");
        // The new favourite gets q="1", after the seeded p1 entry at q="0", and it refers to the
        // private id given to the newly stored contact.
        assertTrue(serverStorage().contains("<favourite q=\"1\" id=\"" + stored.getPrivateId() + "\""));
        assertTrue(contacts.isFavoriteContactByImpId("sam.okafor@example.com"));

        assertEquals(200, upload(listener -> contacts.updateFavorite(sam, false, listener)));
        // Checks that no self-closing favourite element with that id remains.
        assertFalse(serverStorage().contains("id=\"" + stored.getPrivateId() + "\"/>"));
        assertFalse(contacts.isFavoriteContactByImpId("sam.okafor@example.com"));

        assertEquals(200, upload(listener -> contacts.addGroup("Sales", listener)));
        String groupId = null;
        // The new group's id is made when it is created, so it is found by display name.
        for (Object group : load(contacts::loadGroups)) {
            if ("Sales".equals(((ContactGroup) group).getDisplayName())) {
                groupId = ((ContactGroup) group).getId();
            }
        }
        assertNotNull(groupId);
        final String salesId = groupId;
        assertEquals(200, upload(listener -> contacts.syncGroupMembers(salesId,
                Collections.singletonList(contacts.getContactByJid("lee.tanaka@example.com")), listener)));
        // The assertion shows p1 as the first member right after the Sales group's opening tag.
        assertTrue(serverStorage().contains("display_name=\"Sales\" id=\"" + salesId + "\"><member id=\"p1\""));

        assertEquals(200, upload(listener -> contacts.deleteGroup(salesId, listener)));
        assertFalse(serverStorage().contains("Sales"));
        // Deleting one group leaves the seeded Team group on the server.
        assertTrue(serverStorage().contains("Team"));
    }

    @Test
    public void uploadWithoutLocalCopyFailsAndReleasesTheDatabase() throws Exception {
        // UMS can't be reached (nothing listens on that port), so no local copy is kept
        System.setProperty("ums.base.url", "http://127.0.0.1:9/");
        assertEquals(300, upload(listener -> contacts.addGroup("Sales", listener)));
        // The list still arrives after the failed upload, and it is empty because no local copy
        // was written.
        assertTrue(load(contacts::loadGroups).isEmpty());
    }

    @Test
    public void numberLookupMissesThenFindsTheDirectoryContact() throws Exception {
        // The first lookup returns null. Polling the same call until it returns a contact shows a
        // later lookup finds the directory entry.
        assertNull(contacts.getContactByType("+12025550112", ContactsManager.SearchType.NUMBER));

        TestSupport.waitFor(() -> contacts.getContactByType("+12025550112", ContactsManager.SearchType.NUMBER) != null);
        assertEquals("Sam Okafor", contacts.getContactByNumber("+12025550112").getDisplayName());
    }

    @Test
    public void anIdWithTheCountryCodeFindsTheContactStoredWithoutIt() throws Exception {
        synchronized (XsiServer.get()) {
            XsiServer.get().state.getAsJsonArray("directory").add(JsonParser.parseString(
                    "{\"firstName\":\"Rui\",\"lastName\":\"Alves\",\"number\":\"3125550161\",\"userId\":\"rui@example.com\"}"));
        }
        // The directory entry holds the ten-digit number without a country code; the test waits
        // until a lookup has stored it.
        contacts.getContactByType("3125550161", ContactsManager.SearchType.NUMBER);
        TestSupport.waitFor(() -> contacts.getContactByNumber("3125550161") != null);

        // The same ten digits with a leading 1 still find the contact, so lookup by id accepts the
        // country code the stored number lacks.
        assertEquals("Rui Alves", contacts.getContactById("13125550161").getDisplayName());
    }

    @Test
    public void searchFindsLocalAndDirectoryContacts() throws Exception {
        storeOnServer(STORAGE);
        // The refresh runs on its own thread, and the test waits for that thread to end, so the
        // storage is in the database before the search starts.
        Thread loader = new Thread(() -> ConfigManager.getInstance().refreshContactStorage());
        loader.start();
        TestSupport.waitFor(() -> !loader.isAlive());
        List<ContactInfo> local = new ArrayList<>();
        AtomicReference<List<ContactInfo>> directory = new AtomicReference<>();

        // Only onLocalResults and onSearchCompleted are recorded; the test waits on the latter, so
        // its list is the directory result checked below.
        contacts.startSearch("a", new ContactSearchListener() {
            @Override
            public void onLocalResults(ArrayList<ContactInfo> results, String query) {
                local.addAll(results);
            }

            @Override
            public void onDirectoryResults(ArrayList<ContactInfo> results, String query, DirectoryType type, int total) {
            }

            @Override
            public void onSearchComplete(ArrayList<ContactInfo> results, String query) {
            }

            @Override
            public void onSearchCompleted(ArrayList<ContactInfo> results, String query) {
                directory.set(results);
            }
        });

        TestSupport.waitFor(() -> directory.get() != null);
        assertEquals("Lee", local.get(0).getFirstName());
        assertEquals(5, directory.get().size());
    }

    @Test
    public void ownVCardIsBuiltFromTheStoredCard() throws Exception {
        String own = TestSupport.USER;
        String card = "<vCard xmlns=\"vcard-temp\"><PHOTO><TYPE>image/png</TYPE><BINVAL>"
                + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
                + "</BINVAL></PHOTO><CATEGORIES><SIPURI>sip:dana@example.com</SIPURI></CATEGORIES><PRODID>p</PRODID></vCard>";
        VCardBean bean = new VCardBean();
        bean.setJid(own);
        // initializeVCards takes the card Base64-encoded without line breaks, as the built card is
        // decoded below.
        bean.setVcard(Base64.encodeToString(card.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));

        contacts.initializeVCards(Collections.singletonList(bean), false);

        // buildVCardString also returns Base64, so it is decoded before checking that the SIP URI
        // and the start of the photo data survive.
        String built = new String(Base64.decode(contacts.buildVCardString(), Base64.NO_WRAP), StandardCharsets.UTF_8);
        assertTrue(built, built.contains("sip:dana@example.com"));
        assertTrue(built, built.contains("<BINVAL>iVBORw0KGgo"));
    }
}
