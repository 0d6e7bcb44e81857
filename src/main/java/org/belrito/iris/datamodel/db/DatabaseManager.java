/*
 * Opens one SQLite database holding contacts with their number, address and details side tables,
 * groups with members, favourites, vCards, recent locations and messages, and maps each table to
 * and from the model classes. Every method uses the single SQLiteDatabase the helper returns, so a
 * method called while a caller holds a transaction on the same thread joins that transaction.
 * Multi-row writes wrap themselves in a transaction, so their rows change together. Side rows are
 * tied to contacts by contact_id, group and favourite rows by private_id, and messages form
 * conversations by window_id. Observers are held by key and receive whatever is passed to
 * dispatchChange, which nothing in this class calls.
 */
package org.belrito.iris.datamodel.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.belrito.android.umslibrary.model.FavoriteBean;
import com.belrito.android.umslibrary.model.VCardBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's SQLite database (contacts, groups, favourites, vCards) and the hub that passes change
 * notifications to the registered observers.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "iris.db";
    /**
     * Raising this number makes onUpgrade run on the next open, which drops every table and
     * recreates it empty.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * These table names are also used in CREATE_TABLES and the TABLES map; a new table needs an
     * entry in all three places, or onUpgrade will not drop it.
     */
    private static final String CONTACTS = "contacts";
    private static final String NUMBERS = "contact_numbers";
    private static final String ADDRESSES = "contact_addresses";
    private static final String DETAILS = "contact_details";
    private static final String GROUPS = "contact_groups";
    private static final String MEMBERS = "group_members";
    private static final String FAVORITES = "favorites";
    private static final String VCARDS = "vcards";
    private static final String LOCATIONS = "locations";
    private static final String MESSAGES = "messages";

    /** Ids, jids and user ids are compared ignoring case. */
    private static final String[] CREATE_TABLES = {
        "CREATE TABLE " + CONTACTS + " (contact_id TEXT COLLATE NOCASE PRIMARY KEY, private_id TEXT,"
                + " jid TEXT COLLATE NOCASE, user_id TEXT COLLATE NOCASE, display_name TEXT,"
                + " first_name TEXT, last_name TEXT, email TEXT, number TEXT, last_updated TEXT)",
        "CREATE TABLE " + NUMBERS + " (contact_id TEXT COLLATE NOCASE, address TEXT, type INTEGER,"
                + " pin TEXT, second_pin TEXT, status INTEGER, is_default INTEGER, label TEXT)",
        "CREATE TABLE " + ADDRESSES + " (contact_id TEXT COLLATE NOCASE PRIMARY KEY, street TEXT,"
                + " street2 TEXT, city TEXT, region TEXT, state TEXT, country TEXT, postal_code TEXT,"
                + " address_type INTEGER)",
        "CREATE TABLE " + DETAILS + " (contact_id TEXT COLLATE NOCASE PRIMARY KEY, title TEXT,"
                + " location TEXT, department TEXT, website TEXT, hiragana_first_name TEXT,"
                + " hiragana_last_name TEXT)",
        "CREATE TABLE " + GROUPS + " (group_id TEXT PRIMARY KEY, display_name TEXT, position INTEGER)",
        "CREATE TABLE " + MEMBERS + " (group_id TEXT, private_id TEXT)",
        "CREATE TABLE " + FAVORITES + " (private_id TEXT PRIMARY KEY, position INTEGER)",
        "CREATE TABLE " + VCARDS + " (jid TEXT COLLATE NOCASE PRIMARY KEY, vcard TEXT, sip_uri TEXT,"
                + " conf_call TEXT, chat TEXT, avatar TEXT, mime_type TEXT, prod_id TEXT)",
        "CREATE TABLE " + LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT,"
                + " utc_offset INTEGER, time_zone TEXT, used INTEGER)",
        "CREATE TABLE " + MESSAGES + " (msg_id TEXT PRIMARY KEY, window_id TEXT COLLATE NOCASE, type TEXT,"
                + " from_id TEXT, to_id TEXT, body TEXT, time INTEGER, status INTEGER, sender INTEGER,"
                + " contact_id TEXT)"
    };

    /** The table of each stored class. */
    private static final Map<Class<?>, String> TABLES = new HashMap<>();

    static {
        // onUpgrade drops exactly the tables listed here, and clearTable looks up its table here,
        // so a class missing from this map cannot be cleared by class.
        TABLES.put(Contact.class, CONTACTS);
        TABLES.put(ContactNumber.class, NUMBERS);
        TABLES.put(ContactAddress.class, ADDRESSES);
        TABLES.put(ContactDetails.class, DETAILS);
        TABLES.put(ContactGroup.class, GROUPS);
        TABLES.put(GroupMember.class, MEMBERS);
        TABLES.put(FavoriteBean.class, FAVORITES);
        TABLES.put(VCardBean.class, VCARDS);
        TABLES.put(LocationBean.class, LOCATIONS);
        TABLES.put(MessageBean.class, MESSAGES);
    }

    /** A contact named by its contact id, jid or user id; takes the id three times. */
    private static final String CONTACT_MATCH = "contact_id = ? OR jid = ? OR user_id = ?";

    /**
     * Registering under a key that is already used replaces that observer. The concurrent map lets
     * observers be added or removed while dispatchChange iterates, without throwing
     * ConcurrentModificationException.
     */
    private final Map<String, ContentObserver> observers = new ConcurrentHashMap<>();

    public DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Uploads keep a transaction open while they wait for the server; readers must not wait.
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; no table refers to another, so the
        // order of creation does not matter.
        for (String sql : CREATE_TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every stored row is lost whatever the two versions are: each table is dropped, IF EXISTS
        // keeps a missing table from failing, and onCreate then builds the current schema.
        for (String table : TABLES.values()) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /** Takes a reference on the database that {@link #release()} gives back. */
    public DatabaseManager acquire() {
        // Raises the database's reference count so it stays open until the matching release;
        // returning this lets a caller chain the next call.
        getWritableDatabase().acquireReference();
        return this;
    }

    public void release() {
        // Lowers the count by one, so it must pair with an earlier acquire.
        getWritableDatabase().releaseReference();
    }

    /** The database, whose begin/setSuccessful/endTransaction run a transaction on this thread. */
    public SQLiteDatabase getTransactionHelper() {
        // Writes from this class's methods made between the caller's beginTransaction and
        // endTransaction on this thread commit or roll back with the caller's work.
        return getWritableDatabase();
    }

    public void registerObserver(String key, ContentObserver observer) {
        observers.put(key, observer);
    }

    public void unregisterObserver(String key) {
        observers.remove(key);
    }

    /** Passes the change to every registered observer; each one decides from the uri. */
    public void dispatchChange(boolean selfChange, Uri uri) {
        for (ContentObserver observer : observers.values()) {
            // Runs on the caller's thread, in the map's iteration order, which is not the order of
            // registration.
            observer.dispatchChange(selfChange, uri);
        }
    }

    public void clearTable(Class<?> table) {
        // Removes every row but keeps the table; other tables are untouched, so clearing Contact
        // leaves its numbers, addresses and details behind.
        getWritableDatabase().delete(TABLES.get(table), null, null);
    }


    /** The contact whose contact id, jid or user id is the given id, or null. */
    public Contact getContact(String id) {
        // The CONTACT_MATCH columns ignore case, so 'Bob@host' finds a contact stored with jid
        // 'bob@host'. The limit '1' keeps the first row returned when several contacts match the
        // id in different columns.
        List<Contact> contacts = readContacts(getReadableDatabase().query(CONTACTS, null,
                CONTACT_MATCH, new String[] {id, id, id}, null, null, null, "1"));
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    /** The contact whose primary number is the given one, or null. */
    public Contact getContactByNumber(String number) {
        // The number column has no collation or normalisation, so '+1 555' and '1555' are
        // different numbers here.
        List<Contact> contacts = readContacts(getReadableDatabase().query(CONTACTS, null,
                "number = ?", new String[] {number}, null, null, null, "1"));
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    /** The contact that has the given number as its primary number or in its number list, or null. */
    public Contact getContactByAnyNumber(String number) {
        // Checks the primary number and, through the subquery, every address in contact_numbers; a
        // contact with number '100' and a list entry '200' is found by either value.
        List<Contact> contacts = readContacts(getReadableDatabase().query(CONTACTS, null,
                "number = ? OR contact_id IN (SELECT contact_id FROM " + NUMBERS + " WHERE address = ?)",
                new String[] {number, number}, null, null, null, "1"));
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    public List<Contact> getContactsByJid(String jid) {
        // The jid column ignores case, and several contacts may share a jid, so this can return
        // more than one.
        return readContacts(getReadableDatabase().query(CONTACTS, null, "jid = ?",
                new String[] {jid}, null, null, null));
    }

    public List<Contact> getContactsByJids(List<String> jids) {
        // Builds one placeholder per jid, so three jids give 'jid IN (?,?,?)' and each jid is
        // bound as an argument rather than placed in the SQL.
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < jids.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        return readContacts(getReadableDatabase().query(CONTACTS, null, "jid IN (" + marks + ")",
                jids.toArray(new String[0]), null, null, null));
    }

    public List<Contact> getAllContacts() {
        // Unordered, and each contact costs three more queries in readParts.
        return readContacts(getReadableDatabase().query(CONTACTS, null, null, null, null, null, null));
    }

    /** Contacts whose names, email or primary number contain the query. */
    public List<Contact> searchContacts(String query) {
        // Wraps the query in wildcards to match substrings, so 'ann' becomes '%ann%' and matches
        // 'Joanna'. A % or _ in the query also acts as a wildcard, and SQLite's LIKE ignores case
        // only for ASCII letters. Results are sorted by display_name.
        String like = "%" + query + "%";
        return readContacts(getReadableDatabase().query(CONTACTS, null,
                "display_name LIKE ? OR first_name LIKE ? OR last_name LIKE ? OR email LIKE ?"
                        + " OR number LIKE ?",
                new String[] {like, like, like, like, like}, null, null, "display_name"));
    }

    /** Inserts the contact, or replaces the one with the same contact id, with all its parts. */
    public void saveContact(Contact contact) {
        SQLiteDatabase db = getWritableDatabase();
        // The contact row and its parts are written in one transaction, so a failure leaves the
        // previously stored version whole; inside insertContacts this joins the outer transaction.
        db.beginTransaction();
        try {
            String contactId = contact.getContactId();
            String[] args = {contactId};
            ContentValues values = new ContentValues();
            values.put("contact_id", contactId);
            values.put("private_id", contact.getPrivateId());
            values.put("jid", contact.getJid());
            values.put("user_id", contact.getUserId());
            values.put("display_name", contact.getDisplayName());
            values.put("first_name", contact.getFirstName());
            values.put("last_name", contact.getLastName());
            values.put("email", contact.getEmail());
            values.put("number", contact.getNumber());
            values.put("last_updated", contact.getLastUpdated());
            // REPLACE on the contact_id primary key deletes the old row, matched ignoring case,
            // and inserts this one, so any field left null here becomes null in the table.
            db.insertWithOnConflict(CONTACTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);

            // Parts are rewritten rather than merged. contact_numbers has no key, so inserting
            // without this delete would duplicate every number on each save, and an address or
            // details object that is now null must not leave its old row behind.
            db.delete(NUMBERS, "contact_id = ?", args);
            db.delete(ADDRESSES, "contact_id = ?", args);
            db.delete(DETAILS, "contact_id = ?", args);
            if (contact.getNumbers() != null) {
                for (ContactNumber number : contact.getNumbers()) {
                    values = new ContentValues();
                    values.put("contact_id", contactId);
                    values.put("address", number.getAddress());
                    values.put("type", number.getType());
                    values.put("pin", number.getPin());
                    values.put("second_pin", number.getSecondPin());
                    values.put("status", number.getStatus());
                    // The boolean is stored as 1 or 0, and readParts turns it back with != 0.
                    values.put("is_default", number.isDefault());
                    values.put("label", number.getLabel());
                    db.insert(NUMBERS, null, values);
                }
            }
            ContactAddress address = contact.getAddress();
            if (address != null) {
                values = new ContentValues();
                values.put("contact_id", contactId);
                values.put("street", address.getStreet());
                values.put("street2", address.getStreet2());
                values.put("city", address.getCity());
                values.put("region", address.getRegion());
                values.put("state", address.getState());
                values.put("country", address.getCountry());
                values.put("postal_code", address.getPostalCode());
                values.put("address_type", address.getAddressType());
                db.insert(ADDRESSES, null, values);
            }
            ContactDetails details = contact.getDetails();
            if (details != null) {
                values = new ContentValues();
                values.put("contact_id", contactId);
                values.put("title", details.getTitle());
                values.put("location", details.getLocation());
                values.put("department", details.getDepartment());
                values.put("website", details.getWebsite());
                values.put("hiragana_first_name", details.getHiraganaFirstName());
                values.put("hiragana_last_name", details.getHiraganaLastName());
                db.insert(DETAILS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void insertContacts(List<Contact> contacts) {
        SQLiteDatabase db = getWritableDatabase();
        // Makes the whole list one commit; each saveContact nests inside it, and if any call
        // throws, the loop stops and no contact from the list is kept.
        db.beginTransaction();
        try {
            for (Contact contact : contacts) {
                saveContact(contact);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Reads the contacts of the cursor with their parts, and closes it. */
    private List<Contact> readContacts(Cursor cursor) {
        List<Contact> contacts = new ArrayList<>();
        try {
            // Each contact's parts are read by readParts on the same database while this cursor is
            // still open.
            while (cursor.moveToNext()) {
                Contact contact = new Contact();
                contact.setContactId(text(cursor, "contact_id"));
                contact.setPrivateId(text(cursor, "private_id"));
                contact.setJid(text(cursor, "jid"));
                contact.setUserId(text(cursor, "user_id"));
                contact.setDisplayName(text(cursor, "display_name"));
                contact.setFirstName(text(cursor, "first_name"));
                contact.setLastName(text(cursor, "last_name"));
                contact.setEmail(text(cursor, "email"));
                contact.setNumber(text(cursor, "number"));
                contact.setLastUpdated(text(cursor, "last_updated"));
                readParts(contact);
                contacts.add(contact);
            }
        } finally {
            // The cursor is closed even when getColumnIndexOrThrow throws on a missing column.
            cursor.close();
        }
        return contacts;
    }

    private void readParts(Contact contact) {
        SQLiteDatabase db = getReadableDatabase();
        String[] args = {contact.getContactId()};
        ArrayList<ContactNumber> numbers = new ArrayList<>();
        // Rows come back in rowid order, which follows the order saveContact inserted them, so the
        // number list returns in the order it was saved.
        Cursor cursor = db.query(NUMBERS, null, "contact_id = ?", args, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                ContactNumber number = new ContactNumber();
                number.setContactId(text(cursor, "contact_id"));
                number.setAddress(text(cursor, "address"));
                int type = cursor.getColumnIndexOrThrow("type");
                // A NULL type stays null instead of becoming 0, which getTypeName would read as
                // home_phone.
                number.setType(cursor.isNull(type) ? null : cursor.getInt(type));
                number.setPin(text(cursor, "pin"));
                number.setSecondPin(text(cursor, "second_pin"));
                number.setStatus(integer(cursor, "status"));
                number.setDefault(integer(cursor, "is_default") != 0);
                number.setLabel(text(cursor, "label"));
                numbers.add(number);
            }
        } finally {
            cursor.close();
        }
        contact.setNumbers(numbers);

        // contact_id is the primary key of the address table, so there is at most one row; with
        // none, the contact's address stays null.
        cursor = db.query(ADDRESSES, null, "contact_id = ?", args, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                ContactAddress address = new ContactAddress();
                address.setContactId(text(cursor, "contact_id"));
                address.setStreet(text(cursor, "street"));
                address.setStreet2(text(cursor, "street2"));
                address.setCity(text(cursor, "city"));
                address.setRegion(text(cursor, "region"));
                address.setState(text(cursor, "state"));
                address.setCountry(text(cursor, "country"));
                address.setPostalCode(text(cursor, "postal_code"));
                address.setAddressType(integer(cursor, "address_type"));
                contact.setAddress(address);
            }
        } finally {
            cursor.close();
        }

        // Like the address, there is at most one details row, and with none the details stay null.
        cursor = db.query(DETAILS, null, "contact_id = ?", args, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                ContactDetails details = new ContactDetails();
                details.setContactId(text(cursor, "contact_id"));
                details.setTitle(text(cursor, "title"));
                details.setLocation(text(cursor, "location"));
                details.setDepartment(text(cursor, "department"));
                details.setWebsite(text(cursor, "website"));
                details.setHiraganaFirstName(text(cursor, "hiragana_first_name"));
                details.setHiraganaLastName(text(cursor, "hiragana_last_name"));
                contact.setDetails(details);
            }
        } finally {
            cursor.close();
        }
    }


    public void insertFavorites(List<FavoriteBean> favorites) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (FavoriteBean favorite : favorites) {
                ContentValues values = new ContentValues();
                values.put("private_id", favorite.getId());
                values.put("position", favorite.getPosition());
                // REPLACE on the private_id key overwrites the position of a favourite already
                // stored, so the list can reorder without duplicates; favourites not in the list
                // are kept.
                db.insertWithOnConflict(FAVORITES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The favourite contacts in their order. */
    public List<Contact> getFavorites() {
        // An inner join, so a favourite whose private_id has no stored contact is left out.
        // Selecting only contacts.* gives the columns readContacts reads by name, in favourite
        // position order.
        return readContacts(getReadableDatabase().rawQuery("SELECT " + CONTACTS + ".* FROM "
                + CONTACTS + " JOIN " + FAVORITES + " ON " + FAVORITES + ".private_id = " + CONTACTS
                + ".private_id ORDER BY " + FAVORITES + ".position", null));
    }

    /** Whether the contact named by contact id, jid or user id is a favourite. */
    public boolean isFavorite(String contactId) {
        // The id is resolved to private ids through CONTACT_MATCH, so a contact that is not stored
        // counts as not a favourite.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), FAVORITES,
                "private_id IN (SELECT private_id FROM " + CONTACTS + " WHERE " + CONTACT_MATCH + ")",
                new String[] {contactId, contactId, contactId}) > 0;
    }

    public boolean isFavoriteByImpId(String impId) {
        // Only the jid is matched, ignoring case through the column's collation.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), FAVORITES,
                "private_id IN (SELECT private_id FROM " + CONTACTS + " WHERE jid = ?)",
                new String[] {impId}) > 0;
    }

    /** Adds the stored contact named by contact id, jid or user id at the end of the favourites. */
    public void addFavorite(String id) {
        // The new position is one past the highest, or 0 in an empty table: positions 0, 1 and 4
        // give 5. INSERT OR IGNORE leaves an existing favourite at its place, and nothing is
        // inserted when no contact matches the id.
        getWritableDatabase().execSQL("INSERT OR IGNORE INTO " + FAVORITES + " (private_id, position)"
                + " SELECT private_id, (SELECT IFNULL(MAX(position) + 1, 0) FROM " + FAVORITES + ")"
                + " FROM " + CONTACTS + " WHERE " + CONTACT_MATCH + " LIMIT 1",
                new String[] {id, id, id});
    }

    /** Removes the favourite with this private id, or that of the contact with this user id. */
    public void removeFavorite(String id) {
        // The id is tried both as a private id and as a user id (the latter ignoring case). The
        // remaining favourites keep their positions, so a gap can remain.
        getWritableDatabase().delete(FAVORITES, "private_id = ? OR private_id IN (SELECT private_id FROM "
                + CONTACTS + " WHERE user_id = ?)", new String[] {id, id});
    }

    public void removeFavoriteByImpId(String impId) {
        getWritableDatabase().delete(FAVORITES, "private_id IN (SELECT private_id FROM " + CONTACTS
                + " WHERE jid = ?)", new String[] {impId});
    }


    /** All groups in their order, with their members. */
    public List<ContactGroup> getGroups() {
        // Ordered by position, and each group costs one more query for its members.
        return readGroups(getReadableDatabase().query(GROUPS, null, null, null, null, null,
                "position"));
    }

    public List<ContactGroup> getGroupsById(String groupId) {
        // group_id is the primary key, so the list holds at most one group.
        return readGroups(getReadableDatabase().query(GROUPS, null, "group_id = ?",
                new String[] {groupId}, null, null, "position"));
    }

    /** The groups that have the contact with this private id as a member. */
    public List<ContactGroup> getGroupsForContact(String privateId) {
        // The IN subquery returns each group once, even if the contact is listed twice in it.
        return readGroups(getReadableDatabase().query(GROUPS, null, "group_id IN (SELECT group_id FROM "
                + MEMBERS + " WHERE private_id = ?)", new String[] {privateId}, null, null, "position"));
    }

    public void insertGroups(List<ContactGroup> groups) {
        SQLiteDatabase db = getWritableDatabase();
        // insertGroup and its member inserts join this transaction, so the list is stored whole or
        // not at all.
        db.beginTransaction();
        try {
            for (ContactGroup group : groups) {
                insertGroup(group);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Inserts or replaces the group and inserts its members, if it has any. */
    public void insertGroup(ContactGroup group) {
        ContentValues values = new ContentValues();
        values.put("group_id", group.getId());
        values.put("display_name", group.getDisplayName());
        values.put("position", group.getPosition());
        // REPLACE on group_id overwrites the name and position of a group that already exists.
        getWritableDatabase().insertWithOnConflict(GROUPS, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        // Members are appended: group_members has no key, so rows already stored for this group
        // stay, and a pair given again is stored twice.
        if (group.getMembers() != null) {
            insertGroupMembers(group.getMembers());
        }
    }

    /** Deletes the group with the id of the given one, and its members. */
    public void deleteGroup(ContactGroup group) {
        // Only the id of the given group is used; the group row and its member rows are removed by
        // two separate statements.
        getWritableDatabase().delete(GROUPS, "group_id = ?", new String[] {group.getId()});
        deleteGroupMembers(group.getId());
    }

    public void deleteGroupMembers(String groupId) {
        // Empties the group without deleting the group itself.
        getWritableDatabase().delete(MEMBERS, "group_id = ?", new String[] {groupId});
    }

    public void insertGroupMembers(List<GroupMember> members) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Each member row carries its own group id, so one call can fill several groups.
            for (GroupMember member : members) {
                ContentValues values = new ContentValues();
                values.put("group_id", member.getGroupId());
                values.put("private_id", member.getPrivateId());
                db.insert(MEMBERS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Makes the contact a member of exactly the given groups. */
    public void updateContactGroups(Contact contact, List<ContactGroup> memberGroups) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Clearing every membership first means an empty memberGroups list takes the contact
            // out of all groups. Inside the transaction, other connections see either the old set
            // or the new one, never the cleared state between them.
            db.delete(MEMBERS, "private_id = ?", new String[] {contact.getPrivateId()});
            for (ContactGroup group : memberGroups) {
                ContentValues values = new ContentValues();
                values.put("group_id", group.getId());
                values.put("private_id", contact.getPrivateId());
                db.insert(MEMBERS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Reads the groups of the cursor with their members, and closes it. */
    private List<ContactGroup> readGroups(Cursor cursor) {
        List<ContactGroup> groups = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                ContactGroup group = new ContactGroup();
                group.setId(text(cursor, "group_id"));
                group.setDisplayName(text(cursor, "display_name"));
                group.setPosition(integer(cursor, "position"));
                // Members are read while the group cursor is still open, one query per group.
                group.setMembers(readMembers(group.getId()));
                groups.add(group);
            }
        } finally {
            cursor.close();
        }
        return groups;
    }

    private List<GroupMember> readMembers(String groupId) {
        List<GroupMember> members = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(MEMBERS, null, "group_id = ?",
                new String[] {groupId}, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                GroupMember member = new GroupMember();
                member.setGroupId(text(cursor, "group_id"));
                member.setPrivateId(text(cursor, "private_id"));
                members.add(member);
            }
        } finally {
            cursor.close();
        }
        return members;
    }


    /** The stored vCard of the jid, or null. */
    public VCardBean getVCard(String jid) {
        // The jid column ignores case, so the lookup does too.
        Cursor cursor = getReadableDatabase().query(VCARDS, null, "jid = ?", new String[] {jid},
                null, null, null);
        try {
            // With no stored row the result is null, not an empty VCardBean.
            if (!cursor.moveToFirst()) {
                return null;
            }
            VCardBean vCard = new VCardBean();
            vCard.setJid(text(cursor, "jid"));
            vCard.setVcard(text(cursor, "vcard"));
            vCard.setSipURI(text(cursor, "sip_uri"));
            vCard.setConfCall(text(cursor, "conf_call"));
            vCard.setChat(text(cursor, "chat"));
            vCard.setAvatar(text(cursor, "avatar"));
            vCard.setMimeType(text(cursor, "mime_type"));
            vCard.setProdId(text(cursor, "prod_id"));
            return vCard;
        } finally {
            cursor.close();
        }
    }

    /** Inserts the vCard or replaces the one with the same jid. */
    public void saveVCard(VCardBean vCard) {
        ContentValues values = new ContentValues();
        values.put("jid", vCard.getJid());
        values.put("vcard", vCard.getVcard());
        values.put("sip_uri", vCard.getSipURI());
        values.put("conf_call", vCard.getConfCall());
        values.put("chat", vCard.getChat());
        values.put("avatar", vCard.getAvatar());
        values.put("mime_type", vCard.getMimeType());
        values.put("prod_id", vCard.getProdId());
        // REPLACE on the jid key swaps in the whole vCard, so any field that is null here is
        // stored as null.
        getWritableDatabase().insertWithOnConflict(VCARDS, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }


    /** The recent locations, most recently used first. */
    public List<LocationBean> getLocations() {
        List<LocationBean> locations = new ArrayList<>();
        // used is a counter raised on every save, so sorting it in descending order puts the last
        // saved location first.
        Cursor cursor = getReadableDatabase().query(LOCATIONS, null, null, null, null, null, "used DESC");
        try {
            while (cursor.moveToNext()) {
                LocationBean location = new LocationBean();
                location.setId(integer(cursor, "id"));
                location.setText(text(cursor, "text"));
                int offset = cursor.getColumnIndexOrThrow("utc_offset");
                // A NULL offset stays null rather than reading as a zero offset.
                location.setOffset(cursor.isNull(offset) ? null : cursor.getInt(offset));
                location.setTimeZone(text(cursor, "time_zone"));
                locations.add(location);
            }
        } finally {
            cursor.close();
        }
        return locations;
    }

    /**
     * Inserts the location, or replaces the one with its id, as the most recently used. A new
     * location gets its id here.
     */
    public void saveLocation(LocationBean location) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // An id of 0 marks a new location, so the id is left out and AUTOINCREMENT picks one; a
        // non-zero id makes REPLACE overwrite that row.
        if (location.getId() != 0) {
            values.put("id", location.getId());
        }
        values.put("text", location.getText());
        values.put("utc_offset", location.getOffset());
        values.put("time_zone", location.getTimeZone());
        // The next counter is one past the highest, so used values 1, 2 and 7 give 8, and an empty
        // table gives 1.
        values.put("used", DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(used), 0) + 1 FROM " + LOCATIONS, null));
        // insertWithOnConflict returns the row id, which becomes the location's id after narrowing
        // to int.
        location.setId((int) db.insertWithOnConflict(LOCATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE));
    }

    /**
     * Saves the given locations, the first as the most recently used, and keeps only the max most
     * recent in the table. Returns them: the given ones first, then the stored ones that were not
     * among them, so a short list does not drop the stored locations.
     */
    public List<LocationBean> limitLocations(List<LocationBean> locations, int max) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Set<Integer> ids = new HashSet<>();
            // Saves from last to first so the first location gets the highest counter and ranks
            // first. Ids are collected after each save, so new locations are included with the ids
            // they were just given.
            for (int i = locations.size() - 1; i >= 0; i--) {
                saveLocation(locations.get(i));
                ids.add(locations.get(i).getId());
            }
            // The given locations come first, followed by the stored ones not among them;
            // getLocations also returns the ones just saved, which the id set filters out.
            List<LocationBean> kept = new ArrayList<>(locations);
            for (LocationBean stored : getLocations()) {
                if (!ids.contains(stored.getId())) {
                    kept.add(stored);
                }
            }
            // Keeps only the max rows with the highest counters; with max 3 and five rows, the two
            // with the lowest counters are deleted.
            db.delete(LOCATIONS, "id NOT IN (SELECT id FROM " + LOCATIONS + " ORDER BY used DESC LIMIT ?)",
                    new String[] {String.valueOf(max)});
            db.setTransactionSuccessful();
            // Example: given A and B, with C and D also stored and max 3, kept is A, B, C, D and
            // the result is A, B, C, the same three the table now holds. The copy keeps the result
            // separate from the kept list.
            return new ArrayList<>(kept.subList(0, Math.min(max, kept.size())));
        } finally {
            db.endTransaction();
        }
    }

    public void deleteLocation(LocationBean location) {
        // AUTOINCREMENT starts at 1, so a location never saved, with id 0, matches no row.
        getWritableDatabase().delete(LOCATIONS, "id = ?", new String[] {String.valueOf(location.getId())});
    }

    // Conversations screen: the messages of the user's conversations (status 1 unread, 2 read)

    /** Replaces the stored messages with the given ones, the history as UMS keeps it. */
    public void replaceMessages(List<MessageBean> messages) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting all rows first drops conversations missing from the list; until the commit,
            // readers on other connections still see the old history.
            db.delete(MESSAGES, null, null);
            for (MessageBean message : messages) {
                ContentValues values = new ContentValues();
                values.put("msg_id", message.getMsgId());
                values.put("window_id", message.getWindowId());
                values.put("type", message.getType());
                values.put("from_id", message.getFrom());
                values.put("to_id", message.getTo());
                values.put("body", message.getBody());
                values.put("time", message.getTime());
                values.put("status", message.getMsgStatus());
                // Stored as 1 or 0, and read back with != 0 in readMessages.
                values.put("sender", message.isSender());
                values.put("contact_id", message.getContactId());
                // REPLACE on msg_id means a message id given twice keeps the later copy.
                db.insertWithOnConflict(MESSAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The latest message of each conversation, the most recent conversation first. */
    public List<MessageBean> getConversations() {
        // With a lone MAX aggregate, SQLite takes the other selected columns from the row holding
        // the highest time in each window, so each group yields its latest message. The extra
        // MAX(time) column is never read, because readMessages reads columns by name.
        return readMessages(getReadableDatabase().rawQuery("SELECT *, MAX(time) FROM " + MESSAGES
                + " GROUP BY window_id ORDER BY time DESC", null));
    }

    /** The messages of a conversation, oldest first. */
    public List<MessageBean> getMessages(String windowId) {
        return readMessages(getReadableDatabase().query(MESSAGES, null, "window_id = ?",
                new String[] {windowId}, null, null, "time"));
    }

    /** The id of a conversation: the row id of its first stored message, 0 when it has none. */
    public long getConversationId(String windowId) {
        // Rows 7, 12 and 30 in a window give 7. replaceMessages empties and refills the table, so
        // row ids start again, and an id taken earlier may name a different conversation
        // afterwards.
        return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT IFNULL(MIN(rowid), 0) FROM "
                + MESSAGES + " WHERE window_id = ?", new String[] {windowId});
    }

    /**
     * The unread messages of the conversations whose ids (getConversationId) the text lists,
     * separated by commas, by window id; a conversation with none is left out.
     */
    public Map<String, Integer> getUnreadCounts(CharSequence conversationIds) {
        // '7,30' becomes two ids, bound to 'rowid IN (?,?)'.
        String[] ids = conversationIds.toString().split(",");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        Map<String, Integer> counts = new HashMap<>();
        // The inner query turns the row ids into window ids, and the outer one counts the status 1
        // rows in those windows. A window with no unread message gives no row, so it gets no map
        // entry.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT window_id, COUNT(*) FROM " + MESSAGES
                + " WHERE status = 1 AND window_id IN (SELECT window_id FROM " + MESSAGES
                + " WHERE rowid IN (" + marks + ")) GROUP BY window_id", ids);
        try {
            while (cursor.moveToNext()) {
                counts.put(cursor.getString(0), cursor.getInt(1));
            }
        } finally {
            cursor.close();
        }
        return counts;
    }

    /** The messages of a conversation (of all of them for a null window id); only the unread ones when unread. */
    public int countMessages(String windowId, boolean unread) {
        // A null window id with unread set gives '1 AND status = 1', counting unread messages in
        // every conversation; the '1' is always true, so the AND still forms a valid clause.
        String where = (windowId == null ? "1" : "window_id = ?") + (unread ? " AND status = 1" : "");
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), MESSAGES, where,
                windowId == null ? null : new String[] {windowId});
    }

    /** The number of conversations with unread messages. */
    public int countUnreadConversations() {
        // DISTINCT counts each window once, however many unread messages it has.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(DISTINCT window_id) FROM "
                + MESSAGES + " WHERE status = 1", null);
    }

    /** Sets the status of a conversation's messages, of all messages for a null window id. */
    public void setMessageStatus(String windowId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // A null where clause updates every row, so setMessageStatus(null, 2) marks every message
        // read.
        getWritableDatabase().update(MESSAGES, values, windowId == null ? null : "window_id = ?",
                windowId == null ? null : new String[] {windowId});
    }

    /** Deletes a conversation's messages; false when it had none. */
    public boolean deleteMessages(String windowId) {
        return getWritableDatabase().delete(MESSAGES, "window_id = ?", new String[] {windowId}) > 0;
    }

    /** Reads the messages of the cursor, and closes it. */
    private List<MessageBean> readMessages(Cursor cursor) {
        List<MessageBean> messages = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                MessageBean message = new MessageBean();
                message.setMsgId(text(cursor, "msg_id"));
                message.setWindowId(text(cursor, "window_id"));
                message.setType(text(cursor, "type"));
                message.setFrom(text(cursor, "from_id"));
                message.setTo(text(cursor, "to_id"));
                message.setBody(text(cursor, "body"));
                // Read as a long, since getInt would cut off values beyond the int range.
                message.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("time")));
                message.setMsgStatus(integer(cursor, "status"));
                message.setSender(integer(cursor, "sender") != 0);
                message.setContactId(text(cursor, "contact_id"));
                messages.add(message);
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    private static String text(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column,
        // so every query read through these helpers must select the named columns.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static int integer(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }
}
