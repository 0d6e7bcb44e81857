package org.belrito.iris.contacts;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;
import android.widget.Toast;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.FavoriteBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.directory.ContactInfo;
import com.belrito.android.xsilibrary.directory.DirectorySearchListener;
import com.belrito.tconnect.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.SystemNotification;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactAddress;
import org.belrito.iris.datamodel.db.ContactDetails;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.ContactStorageData;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.ContactGroup;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.http.ContactStorageListener;
import org.belrito.iris.images.ImageLoader;
import org.belrito.iris.listener.ContactSearchListener;
import org.belrito.iris.listener.DataLoadListener;
import org.belrito.iris.util.DateFormatter;
import org.belrito.iris.util.PreferenceStore;
import org.belrito.iris.util.AppUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * ContactsManager acts as the main controller for all contact information. It
 * provides the consistent interface for retrieving and storing contact
 * information for both contacts imported from the phone,preferences and
 * Enterprise Directory information This includes using the Local Database,
 * retrieving information using web requests, and using caches to improve
 * performance.
 */
public class ContactsManager {

	// Field used to represent ContactInfo for Logged in User
	private ContactInfo ownContactInfo;
	/**
	 * Copy of the logged-in user's info with its imp id replaced by the id it was looked up with.
	 * Only updateProfileContact sets it.
	 */
	private ContactInfo profileContactInfo;

	// Map of cached contacts loaded from the directory; lookup threads fill it while others read it
	private Map<String, Contact> contactCache = Collections.synchronizedMap(new HashMap<String, Contact>());
	/**
	 * Ids that have a lookup thread running. An id stays here from the start of its thread until
	 * the thread ends, so a second request for the same id starts nothing.
	 */
	private Map<String, Boolean> requestsInProgress = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Last task posted to the main handler, kept so a newer search can take it off the queue
	 * before it runs.
	 */
	private ContactSearchTask searchTask;

	// Globals
	private Context context;
	/**
	 * Monitor shared by the contact storage uploads: the uploading thread waits on it and the
	 * server callback notifies it when the answer arrives.
	 */
	private Object syncLock = new Object();
	private Handler handler;
	/**
	 * Shared instance. clearInstance clears it and getInstance rebuilds it.
	 */
	private static ContactsManager instance = null;

	/**
	 * SearchType used to identify which search should be used when loading
	 * contacts from a query
	 */
	public enum SearchType {
		/**
		 * COMBINATION_SEARCH only reads the local database by jid; the other three ask
		 * UserProfileManager.
		 */
		IMP_ID, NUMBER, USER_ID, COMBINATION_SEARCH
	}

	/**
	 * Private Constructor to Enforce as a Singleton class
	 * 
	 */
	private ContactsManager(Context mContext) {
		// Exceptions are only logged, so a failure can leave handler null, and getInstance then
		// builds a new object on its next call.
		try {
			this.context = mContext;
			// Bound to the main looper, so toasts and change notifications posted from the worker
			// threads below run on the UI thread.
			handler = new Handler(Looper.getMainLooper());

		} catch (Exception ex) {
			Logger.error("ContactsManager", ex.getMessage(), ex);
		}
	}

	/**
	 * Sets the User's own Contact information so it can be retrieved globally
	 * 
	 * @param ownContactInfo
	 *            The contact information of the logged in user
	 */
	public void setOwnContactInfo(ContactInfo ownContactInfo) {
		this.ownContactInfo = ownContactInfo;
	}

	/**
	 * Gets the User's own Contact information
	 * 
	 * @return The contact information of the logged in user
	 */
	public ContactInfo getOwnContactInfo() {
		// When no info was set, it is rebuilt from the database on every call, trying the imp id
		// first and then the user id. The result is not kept in ownContactInfo.
		if (ownContactInfo == null) {
			DatabaseManager databaseManager = ((IrisApp) context
					.getApplicationContext()).getDatabaseManager();
			if (databaseManager != null) {
				UserProfileData info = UserProfileManager.getInstance().getUserProfile();
				if (info != null) {
					Contact contact = null;
					
					if (!TextUtils.isEmpty(info.getImpId())) {
						contact = databaseManager.getContact(info
								.getImpId());
					}

					if (contact == null && !TextUtils.isEmpty(info.getUserId())) {
						contact = databaseManager.getContact(info
								.getUserId());
					}

					if (contact != null) {
						return toContactInfo(contact);
					}
				}
			}
		}

		return ownContactInfo;
	}

	/**
	 * Get a cached contact by its id. If no contact is found null will be
	 * returned. This function is used when we want to monitor the contact
	 * change in viewmodel.
	 * 
	 * @param contactId
	 *            The id of the contact
	 * @return A Contact object with its information
	 */
	public Contact getCachedContact(String contactId) {
		// Reads only the in-memory cache and never the database. The first call only creates the
		// map and returns null.
		Contact contact = null;

		// Use precondition because search index is privateID
		if (TextUtils.isEmpty(contactId)) {
			return null;
		} else {
			// Make contact map if null, else return for contactId
			if (contactCache == null) {
				contactCache = new HashMap<String, Contact>();
			} else {
				contact = contactCache.get(contactId);
				if (contact != null) {
					return contact;
				}
			}
		}

		return null;
	}

	/**
	 * Get a contact by its id. If no contact is found null will be returned.
	 * 
	 * @param contactId
	 *            The id of the contact
	 * @return A Contact object with its information
	 */
	public Contact getContactById(String contactId) {
		// Use precondition because search index is privateID
		if (TextUtils.isEmpty(contactId)) {
			return null;
		} else {
			Contact contact = null;
			// Make contact map if null, else return for contactId
			if (contactCache == null) {
				contactCache = new HashMap<String, Contact>();
			} else {
				contact = contactCache.get(contactId);
				if (contact != null) {
					return contact;
				}

			}
			// On a cache miss the database is asked by id, and then by number without the country
			// code.
			DatabaseManager databaseManager = null;
			if (context != null) {
				databaseManager = ((IrisApp) context.getApplicationContext())
						.getDatabaseManager();
			}

			if (databaseManager != null) {
				contact = databaseManager.getContact(contactId);
				if (contact == null) {
					// It may be contact which does not have country code
					// So querying database with contact number removing country
					// code.

					String countryCode = AppUtils
							.getCountryCode(context);
					// Tried only when the id starts with a non-empty country code. For a code "91"
					// and id "919876500000" the number query is "9876500000".
					if (!TextUtils.isEmpty(countryCode) && contactId.startsWith(countryCode)) {
						contact = databaseManager.getContactByNumber(contactId.substring(
								countryCode.length()));
					}
				}
			}

			// Save this Contact to Contact cache for further access
			// and sending response back to the requestor
			if (contact != null) {
				// Cached under the id as passed in, even when the match came from the shortened
				// number, so the next call with the same id is served from the cache.
				contactCache.put(contactId, contact);
				return contact;
			}
		}
		return null;
	}

	/**
	 * Get a contact by number.If no contact is there in cache, checks for
	 * database also. If no contact is found null will be returned.If a contact
	 * is there in database, then it is added to cache.
	 * 
	 * @param contactNumber
	 *            The number of the contact
	 * @return A Contact object with its information
	 */
	public Contact getContactByNumber(String contactNumber) {
		// Use precondition because search index is contact number
		if (TextUtils.isEmpty(contactNumber)) {
			return null;
		} else {
			Contact contact = null;
			// Make contact map if null, else return for contactId
			if (contactCache == null) {
				contactCache = new HashMap<String, Contact>();
			} else {
				// Shares keys with getContactById and getContactByNumberFromDb, so an entry cached
				// under this string is returned whichever method put it there.
				contact = contactCache.get(contactNumber);
				if (contact != null) {
					return contact;
				}

			}
			DatabaseManager databaseManager = null;
			if (context != null) {
				databaseManager = ((IrisApp) context.getApplicationContext())
						.getDatabaseManager();
			}

			if (databaseManager != null) {
				contact = databaseManager.getContactByNumber(contactNumber);
			}

			// Save this Contact to Contact cache for further access
			// and sending response back to the requestor
			if (contact != null) {
				contactCache.put(contactNumber, contact);
				return contact;
			}
		}
		return null;
	}
	
	
	/**
	 * Find a Contact by number from the cache. 
	 * 
	 * @param number
	 *            The number to look for
	 * @return A Contact object with its information
	 */
	public Contact findCachedContactByNumber(String number) {
		// Scans every cached contact, checking first the primary number and then the number list;
		// a match needs exact string equality.
		if(TextUtils.isEmpty(number) || contactCache == null || contactCache.size() == 0){
			return null;
		}
		
		for (Map.Entry<String, Contact> entry : new ArrayList<Map.Entry<String, Contact>>(contactCache.entrySet())) {
			Contact contact = entry.getValue();
			if (contact != null) {
				String primaryNumber = contact.getNumber();
				if(!TextUtils.isEmpty(primaryNumber) && primaryNumber.equals(number)){
					// Cached again under the searched number so getContactByNumber later finds it
					// by key without a scan.
					cacheContact(contact,number);
					return contact;
				}
				else{
					ArrayList<ContactNumber> numberList = (ArrayList<ContactNumber>) contact.getNumbers();
					for (ContactNumber contactNumber : numberList) {
						if(!TextUtils.isEmpty(contactNumber.getAddress()) && contactNumber.getAddress().equals(number)){
							cacheContact(contact,number);
							return contact;
						}
					}
					
				}
				
			}
		}
		return null;
	}
	
	
	/**
	 * Find a contact of the database by its display name, ignoring case. Null for
	 * an empty name or when no contact has that name.
	 */
	public Contact findByName(String name) {
		if (TextUtils.isEmpty(name) || context == null) {
			return null;
		}
		DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext())
				.getDatabaseManager();
		for (Contact contact : databaseManager.searchContacts(name)) {
			if (name.equalsIgnoreCase(contact.getDisplayName())) {
				return contact;
			}
		}
		return null;
	}

	/**
	 * Get a contact by number.If no contact is there in cache, checks for
	 * database also. If no contact is found null will be returned.If a contact
	 * is there in database, then it is added to cache.
	 * 
	 * @param contactNumber
	 *            The number of the contact
	 * @return A Contact object with its information
	 */
	public Contact getContactByNumberFromDb(String contactNumber) {
		// Use precondition because search index is contact number
		if (TextUtils.isEmpty(contactNumber)) {
			return null;
		} else {
			Contact contact = null;
			// Make contact map if null, else return for contactId
			if (contactCache == null) {
				contactCache = new HashMap<String, Contact>();
			} else {
				contact = contactCache.get(contactNumber);
				if (contact != null) {
					return contact;
				}

			}
			DatabaseManager databaseManager = null;
			if (context != null) {
				databaseManager = ((IrisApp) context.getApplicationContext())
						.getDatabaseManager();
			}

			if (databaseManager != null) {
				// Unlike getContactByNumber this asks getContactByAnyNumber. A hit is cached under
				// the same key, so later calls of either method return it from the cache.
				contact = databaseManager.getContactByAnyNumber(contactNumber);
			}

			// Save this Contact to Contact cache for further access
			// and sending response back to the requestor
			if (contact != null) {
				contactCache.put(contactNumber, contact);
				return contact;
			}
		}
		return null;
	}

	/**
	 * Get a contact by its IMP id. If no contact is found null will be
	 * returned.
	 * 
	 * @param contactId
	 *            The imp id of the contact
	 * @return A Contact object with its information
	 */
	public Contact getContactByImpId(String contactId) {
		// Goes through getContactByType, so a miss also starts a background server lookup.
		return getContactByType(contactId, SearchType.IMP_ID);

	}

	/**
	 * Get a contact by its id. If no contact is found null will be returned.
	 * 
	 * @param contactId
	 *            Identifier for the contact being retrieved (based upon search
	 *            type)
	 * @param type
	 *            Identifier for the search type (imp id, number, or user id)
	 * 
	 * @return A Contact object with retrieved contact info
	 */
	public Contact getContactByType(String contactId, SearchType type) {
		// Order is database first, then cache. A cache hit on a database miss is written back to
		// the database. A miss in both starts a background lookup and returns null now; the result
		// reaches listeners through notifyContactChanged.
		Contact contact = null;

		// Use precondition because search index is privateID
		if (TextUtils.isEmpty(contactId)) {
			return null;
		} else {
			DatabaseManager databaseManager = ((IrisApp) context
					.getApplicationContext()).getDatabaseManager();
			if (databaseManager != null) {
				contact = databaseManager.getContact(contactId);
			}

			// Make contact map if null, else return for contactId
			if (contactCache == null) {
				contactCache = new HashMap<String, Contact>();
			}

			// Save this Contact to Contact cache for further access
			// and sending response back to the requestor
			if (contact != null) {
				// A database hit replaces any cached entry under this id.
				contactCache.put(contactId, contact);
			} else {
				if (contactCache != null) {
					contact = contactCache.get(contactId);
					if (contact != null) {
						// Save this contact to the database
						saveContactToDb(contact);
						return contact;
					}
				}

				// The search type is used only here, where it picks how the background thread
				// queries.
				requestContactLookup(contactId, type, false);
			}

		}
		return contact;
	}

	/**
	 * Starts a background task to load contacts information from the server to
	 * be used as loaded
	 * 
	 * @param contactId
	 *            Identifier for the contact being retrieved (based upon search
	 *            type)
	 * @param type
	 *            Identifier for the search type for the specified id
	 * @param updateDb
	 *            Not consulted; a found contact is always saved to the local
	 *            database
	 */
	public void requestContactLookup(final String contactId,
			final SearchType type, final boolean updateDb) {
		// The in-progress check is keyed by id alone, so a request for the same id with another
		// type is dropped while the first runs.
		if (requestsInProgress == null) {
			requestsInProgress = new HashMap<String, Boolean>();
		}

		// Check if this request is already in progress, and if so don't do
		// anything
		Boolean requestInProcess = requestsInProgress.putIfAbsent(contactId, true);
		if (requestInProcess == null || !requestInProcess) {
			requestsInProgress.put(contactId, true);

			Thread lookupThread = new Thread(new Runnable() {
				@Override
				public void run() {
					ContactInfo contactInfo = null;
					Contact contact = null;

					// COMBINATION_SEARCH reads the local database directly and leaves contactInfo
					// null, so the conversion below is skipped.
					if (type == SearchType.IMP_ID) {
						contactInfo = UserProfileManager.getInstance()
								.getContactInfoByImpId(contactId);
					} else if (type == SearchType.NUMBER) {
						contactInfo = UserProfileManager.getInstance()
								.getContactInfoByNumber(contactId);
					} else if (type == SearchType.USER_ID) {
						contactInfo = UserProfileManager.getInstance()
								.getContactInfoByUserId(contactId);
					} else if (type == SearchType.COMBINATION_SEARCH) {
						contact = ContactsManager.getInstance()
								.getFirstContactByJid(contactId);
					}

					// A miss leaves contact null, and that null is still cached under the id. The
					// lookups above treat a null value as not cached.
					if (contactInfo != null) {
						contact = toContact(contactInfo);
					}

					// Cache Contact until the next application restart
					contactCache.put(contactId, contact);

					// Notify views monitoring contacts so they update
					if (contact != null) {
						// Save this contact to the database
						saveContactToDb(contact);
						// Sent after the database save so observers that reload from the database
						// see the new contact.
						notifyContactChanged(contactId);
					}

					// When all done, remove request from request in progress
					// mapping so other views can fetch it as needed (downloaded
					// successfully,
					// or no contact exists anyway)
					requestsInProgress.remove(contactId);
				}
			});
			// One plain thread per request. Results reach views only through the change
			// notification.
			lookupThread.start();
		}

	}

	/**
	 * Convenience to cache a given ContactInfo object against the specified
	 * identifier
	 * 
	 * @param contactInfo
	 *            Extracted information for the contact being cached
	 * @param contactId
	 *            Identifier the contact is cached under
	 */
	public void cacheContactInfo(ContactInfo contactInfo,
			String contactId) {
		// A null contactInfo converts to null, which cacheContact ignores.
		Contact contact = toContact(contactInfo);
		cacheContact(contact, contactId);
	}

	/**
	 * Save a contact to the contact cache to be remembered for duration of
	 * running application. This is preferred over saving it to the database in
	 * case information is not always expected to persist, or if it is expected
	 * to be updated often.
	 * 
	 * @param contact
	 *            Details for the contact being saved
	 * @param accountName
	 *            Unique identifier for the contact (such as IMP id or
	 *            telephone number)
	 */
	public void cacheContact(Contact contact, String accountName) {
		// Make contact map if null
		if (contactCache == null) {
			contactCache = new HashMap<String, Contact>();
		}

		// A null contact is ignored, so an existing entry under the same name stays.
		if (contact != null) {
			contactCache.put(accountName, contact);
		}
	}

	/**
	 * Get a contact by imp id. Checks for Database, if there else null.
	 * 
	 * @param contactId
	 *            The imp id of the contact
	 * @return A Contact object with its information
	 */
	public Contact getContactByJid(String contactId) {
		// Database only; the cache is neither read nor filled. A contact without an imp id has none.
		Contact contact = null;
		if (context != null && !TextUtils.isEmpty(contactId)) {
			DatabaseManager databaseManager = ((IrisApp) context
					.getApplicationContext()).getDatabaseManager();
			if (databaseManager != null) {
				contact = databaseManager.getContact(contactId);
			}
		}

		return contact;
	}

	/***
	 * This method is responsible to get first contact by jid
	 * from DataBase
	 * @param jid
	 * @return the first matching contact, or null
	 */
	public Contact getFirstContactByJid(String jid) {
		Contact contact = null;
		if (context == null) {
			return null;
		}

		DatabaseManager databaseManager = ((IrisApp) context
				.getApplicationContext()).getDatabaseManager();
		if (databaseManager == null) {
			return contact;
		}
		// Several contacts can share a jid; only the first one the database returns is used.
		List<Contact> contactList = databaseManager.getContactsByJid(jid);
		if (contactList != null && contactList.size() > 0) {
			contact = contactList.get(0);
		}
		return contact;
	}

	/**
	 * Parses a favourite entry of the contact storage XML.
	 * 
	 * @param xpp
	 * @return FavoriteBean
	 */
	private FavoriteBean parseFavorite(XmlPullParser xpp)
			throws XmlPullParserException, IOException {

		// Expects the parser on the START_TAG of a favourite element and leaves it on the matching
		// END_TAG, so the caller's next() moves past the entry.
		int eventType = xpp.getEventType();

		FavoriteBean favoriteBean = new FavoriteBean();
		if (xpp.getName().equalsIgnoreCase("favourite")) {
			favoriteBean.setId(xpp.getAttributeValue(null, "id"));
			// A missing or unparsable q attribute gives position 0.
			favoriteBean.setPosition(AppUtils.parseInt(
					xpp.getAttributeValue(null, "q"), 0));
		}
		xpp.next();
		// The literal comes first because text events have a null name. A self-closing element is
		// reported as a start tag and an end tag, and the end tag ends the loop.
		while (eventType != XmlPullParser.END_DOCUMENT
				&& !"favourite".equalsIgnoreCase(xpp.getName())) {
			eventType = xpp.next();
		}

		return favoriteBean;

	}
	
	/**
	 * Parses a group entry, including its members, of the contact storage XML.
	 * 
	 * @param xpp
	 * @return ContactGroup
	 */
	private ContactGroup parseGroup(XmlPullParser xpp)
			throws XmlPullParserException, IOException {

		// Expects the START_TAG of a group element and stops on its END_TAG. Each member element
		// inside becomes one GroupMember.
		int eventType = xpp.getEventType();

		ContactGroup group = new ContactGroup();
		if (xpp.getName().equalsIgnoreCase("group")) {
			group.setDisplayName(xpp.getAttributeValue(null,
					"display_name"));
			// The id is read before the members, which copy it as their group id.
			group.setId(xpp.getAttributeValue(null, "id"));
			// A missing or unparsable q attribute gives position 0.
			group.setPosition(AppUtils.parseInt(
					xpp.getAttributeValue(null, "q"), 0));
		}
		xpp.next();
		ArrayList<GroupMember> groupMemberArrayList = new ArrayList<GroupMember>();
		while (eventType != XmlPullParser.END_DOCUMENT
				&& !"group".equalsIgnoreCase(xpp.getName())) {

			if (xpp.getEventType() == XmlPullParser.START_TAG) {
				// Only the member's id attribute is read; it holds the member contact's private
				// id.
				if (xpp.getName().equalsIgnoreCase("member")) {
					String memberId = xpp.getAttributeValue(null, "id");
					GroupMember groupMember = new GroupMember();
					groupMember.setGroupId(group.getId());
					groupMember.setPrivateId(memberId);
					groupMemberArrayList.add(groupMember);
				}
			} else if (xpp.getEventType() == XmlPullParser.TEXT) {
				xpp.getText();
			} else if (xpp.getEventType() == XmlPullParser.END_TAG) {
			}
			eventType = xpp.next();
		}
		group.setMembers(groupMemberArrayList);
		return group;
	}

	/**
	 * This is used to parse the data from the UMS response that matches up with
	 * the Contact information so it can be stored in the domain object and
	 * future reference
	 * 
	 * @param xpp
	 * @return Contact
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private Contact parseContact(XmlPullParser xpp)
			throws XmlPullParserException, IOException {
		// Expects the START_TAG of a contact element and returns with the parser on its END_TAG.
		// Text is assigned by the name of the element it sits in. tagName is cleared on every
		// END_TAG, so whitespace between elements is not stored.
		Logger.verbose("ContactsManager", "Parsing Contact XML from private Storage Data");
		Contact contact = new Contact();
		ContactDetails details = new ContactDetails();
		ContactAddress address = new ContactAddress();
		List<ContactNumber> contactNumbers = new ArrayList<ContactNumber>();

		// The id attribute is the private id; the contact id is settled after the loop.
		contact.setPrivateId(xpp.getAttributeValue(null, "id"));
		String tagName = null;
		String bwJid = null;
		int eventType = xpp.getEventType();
		xpp.next();
		while (eventType != XmlPullParser.END_DOCUMENT
				&& !"contact".equalsIgnoreCase(xpp.getName())) {
			if (xpp.getEventType() == XmlPullParser.START_TAG) {
				tagName = xpp.getName();
				if (tagName.equalsIgnoreCase("communication")) {
					String type = xpp.getAttributeValue(null, "type");
					String communicationAddress = null;
					// A communication element without a type is skipped entirely.
					if (type == null) {
						eventType = xpp.next();
						continue;
					}
					// Set type according to the value
					xpp.next();
					// The next() above moved onto the element's text. The END_TAG after it is
					// handled by the next loop pass.
					communicationAddress = xpp.getText();
					// Type codes: home 0, jid 1, work 2, extension 4, bw_userid 5, conference 6,
					// sip 7, mobile 8, pager 9. Any other type string keeps -1 and is still stored
					// as a number.
					int typeInt = -1;
					ContactNumber number = new ContactNumber();
					if ("work_phone".equalsIgnoreCase(type)) {
						typeInt = 2;

					} else if ("home_phone".equalsIgnoreCase(type)) {
						typeInt = 0;
					} else if ("extension_number".equalsIgnoreCase(type)) {
						typeInt = 4;
					} else if ("bw_userid".equalsIgnoreCase(type)) {
						typeInt = 5;
					} else if ("conference_number".equalsIgnoreCase(type)) {
						typeInt = 6;
						number.setPin(xpp.getAttributeValue(
								null, "pin1"));
						number.setSecondPin(xpp.getAttributeValue(
								null, "pin2"));
					} else if ("jid".equalsIgnoreCase(type)) {
						typeInt = 1;
						// Store the jid of the address
						contact.setJid(communicationAddress);
						// Save the jid as the contact id
						contact.setContactId(communicationAddress);
					} else if ("sip".equalsIgnoreCase(type)) {
						typeInt = 7;
						// A sip address also becomes the contact id, so the later of a jid and a
						// sip entry wins. Without a jid, the step after the loop replaces it.
						contact.setContactId(communicationAddress);

					} else if ("mobile_phone".equalsIgnoreCase(type)) {
						typeInt = 8;
					} else if ("pager".equalsIgnoreCase(type)) {
						typeInt = 9;
					}
					// Jid entries are kept on the contact itself, not in the number list.
					if (typeInt != 1) {
						number.setType(typeInt);
						number.setAddress(communicationAddress);
						contactNumbers.add(number);
						// If above type is bw_userId
						if (typeInt == 5) {
							// Remembered as the fallback contact id for contacts without a jid.
							bwJid = number.getAddress();
						}
					}

				}

			} else if (xpp.getEventType() == XmlPullParser.TEXT) {
				String text = null;
				// Text outside any tracked element is ignored.
				if (tagName != null) {
					text = xpp.getText();
					// Save information based on passed tag
					if (tagName.equalsIgnoreCase("display_name")) {
						contact.setDisplayName(text);					
					} else if (tagName.equalsIgnoreCase("group_id")) {
						// Not stored on the contact
					} else if (tagName.equalsIgnoreCase("first_name")) {
						contact.setFirstName(text);
					} else if (tagName.equalsIgnoreCase("hiragana_first_name")) {
						details.setHiraganaFirstName(text);
					} else if (tagName.equalsIgnoreCase("last_name")) {
						contact.setLastName(text);
					} else if (tagName.equalsIgnoreCase("hiragana_last_name")) {
						details.setHiraganaLastName(text);
					} else if (tagName.equalsIgnoreCase("email")) {
						contact.setEmail(text);
					} else if (tagName.equalsIgnoreCase("title")) {
						details.setTitle(text);
					} else if (tagName.equalsIgnoreCase("location")) {
						details.setLocation(text);
					} else if (tagName.equalsIgnoreCase("department")) {
						details.setDepartment(text);
					} else if (tagName.equalsIgnoreCase("web")) {
						details.setWebsite(text);
					} else if (tagName.equalsIgnoreCase("street")) {
						address.setStreet(text);
					} else if (tagName.equalsIgnoreCase("postal_code")) {
						address.setPostalCode(text);
					} else if (tagName.equalsIgnoreCase("city")) {
						address.setCity(text);
					} else if (tagName.equalsIgnoreCase("region")) {
						address.setRegion(text);
					} else if (tagName.equalsIgnoreCase("country")) {
						address.setCountry(text);
					} else if (tagName.equalsIgnoreCase("state")) {
						address.setState(text);
					}
				}
			} else if (xpp.getEventType() == XmlPullParser.END_TAG) {
				tagName = null;
			}

			eventType = xpp.next();

		}
		// Sets the contact id from bwJid if no jid was found in the
		// contact
		if (TextUtils.isEmpty(contact.getJid())) {
			// Without a jid, the contact id is the bw_userid number, or else the private id.
			if (TextUtils.isEmpty(bwJid)) {
				// No JID was found.. set from PrivateID value
				contact.setContactId(contact.getPrivateId());
			} else {
				contact.setContactId(bwJid);
			}
		}
		// Must follow the id resolution above: details, address and every number are keyed by the
		// final contact id.
		String contactId = contact.getContactId();
		// Set the ContactId to all the Contact according to the contact
		details.setContactId(contactId);
		address.setContactId(contactId);
		for (ContactNumber number : contactNumbers) {
			number.setContactId(contactId);
		}

		// Set the details to the contact and return
		contact.setDetails(details);
		contact.setAddress(address);
		contact.setNumbers(contactNumbers);

		return contact;
	}

	/**
	 * This is used to parse the data from the UMS response that matches up with
	 * the ContactStorage information so it can be stored in the domain object
	 * and future reference
	 * 
	 * @param xml
	 *            The contact storage XML, usually Base64 encoded
	 * @return ContactStorageData, or null for an empty input
	 * @throws Exception
	 */
	public ContactStorageData parseContactStorage(String xml) throws Exception {
		// Exit method early if string doesn't exist
		if (TextUtils.isEmpty(xml)) {
			return null;
		}
		Logger.verbose("ContactsManager", "Parsing Private Contact Storage Data");
		// Initialize all variables
		ContactStorageData csData = new ContactStorageData();
		List<Contact> contactList = new ArrayList<Contact>();
		List<ContactGroup> groupList = null;
		List<FavoriteBean> favoritesList = null;
		byte[] decodedData = null;
		boolean deleteFile = false;

		// Decode XML data in Base64
		try {

			// Storage XML is normally Base64. If decoding throws, the input is taken as plain XML
			// bytes.
			decodedData = Base64.decode(
					xml.getBytes(), Base64.NO_WRAP);
			String xmlFile =  new String(decodedData);
			// new String uses the platform default charset. A U+FFFD replacement character means
			// the bytes were not valid in it, so they are read as ISO-8859-1 and encoded again. A
			// lone byte 0xE9 becomes the two bytes 0xC3 0xA9 under UTF-8, which the UTF-8 reader
			// below accepts.
			if (xmlFile.indexOf('\uFFFD') != -1) {
				decodedData = new String(decodedData, "ISO-8859-1").getBytes();
			}	
		} catch (Exception ex) {
			decodedData = xml.getBytes();
		}
		

		// Create XmlPullParser to start parsing the CS XML
		if (decodedData != null && decodedData.length > 0) {
			// Decoding to zero bytes skips parsing and returns a ContactStorageData with nothing
			// set.
			try {
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				Reader inputStringReader = new InputStreamReader(
						new ByteArrayInputStream(decodedData), "UTF-8");

				xpp.setInput(inputStringReader);
				// Parse each tag, create objects and save info as we know it
				int eventType = xpp.getEventType();// Get the current type
				while (eventType != XmlPullParser.END_DOCUMENT) {

					if (eventType == XmlPullParser.START_TAG) {

						// A contacts start tag begins a fresh list. The groups and favourites
						// lists exist only once their container tag is seen; otherwise they stay
						// null in the result.
						if (xpp.getName().equalsIgnoreCase("contacts")) {
							contactList = new ArrayList<Contact>();
						} else if (xpp.getName().equalsIgnoreCase("contact")) {
							// The sub-parsers return on the entry's END_TAG, and the next() at the
							// bottom of the loop moves past it.
							Contact contact = parseContact(xpp);
							contactList.add(contact);
						} else if (xpp.getName().equalsIgnoreCase("groups")) {
							groupList = new ArrayList<ContactGroup>();
						}

						else if (xpp.getName().equalsIgnoreCase("favourites")) {
							favoritesList = new ArrayList<FavoriteBean>();
						} else if (xpp.getName().equalsIgnoreCase("group")) {
							ContactGroup group = parseGroup(xpp);
							groupList.add(group);
						} else if (xpp.getName().equalsIgnoreCase("favourite")) {
							FavoriteBean favoriteBean = parseFavorite(xpp);
							favoritesList.add(favoriteBean);

						}
					}
					eventType = xpp.next();// Get the next type
				}
				// Reached only when the whole document parsed. On an exception nothing is set, the
				// local copy is not overwritten, and the exception goes to the caller.
				deleteFile = true;

			} finally {

				// Keep the parsed data and save the XML after a successful parse
				if (deleteFile) {
					csData.setContacts(contactList);
					csData.setGroups(groupList);
					csData.setFavorites(favoritesList);
					// The decoded bytes, not the Base64 input, become the local copy that the
					// storage rewrites below read back.
					AppUtils
							.saveContactStorage(decodedData);
				}
			}
		}
		return csData;
	}

	/**
	 * Empties the cache but keeps the map; lookups still running may refill it.
	 */
	public void clearCache() {
		if (contactCache != null) {
			contactCache.clear();
		}
	}

	/**
	 * Saves the contact information to the contacts table
	 * 
	 * @param contact
	 *            The Contact object with the information from the contact
	 */
	public void saveContactToDb(Contact contact) {
		if (context != null) {
			Logger.verbose("ContactsManager", "Updating contact to DB");
			DatabaseManager databaseManager = ((IrisApp) context
					.getApplicationContext()).getDatabaseManager();
			if (databaseManager != null) {
				// Stamps the passed contact itself with the current epoch milliseconds as a
				// decimal string before saving.
				long lastUpdatedTimestamp = System.currentTimeMillis();
				contact.setLastUpdated(lastUpdatedTimestamp + "");

				databaseManager.saveContact(contact);

			}
		}
	}

	/**
	 * Loads the signed-in user's contacts on a thread: the contact storage from UMS into the
	 * database, the vCards and the user's own contact.
	 */
	public void loadContacts() {
		new Thread() {
			public void run() {
				ConfigManager.getInstance().refreshContactStorage();
				ConfigManager.getInstance().fetchVCards();
				updateProfileContact();
				notifyContactChanged(null);
			}
		}.start();
	}

	/**
	 * Send a notification that the profile information has changed and needs
	 * any listeners to be notified
	 */
	public void refreshProfileContact() {
		// A null id makes notifyContactChanged send the base URI with no contactId parameter.
		notifyContactChanged(null);
	}

	/**
	 * Send a notification that the specified contact object has changed and
	 * needs any listeners to be notified so information can be refreshed
	 * 
	 * @param contactId
	 *            Identifier for the specific contact that needs to be updated
	 *            (null for all contacts)
	 */
	public void notifyContactChanged(final String contactId) {

		// Does nothing without a context or a database manager.
		if (context == null) {
			return;
		}
		try {
			final DatabaseManager databaseManager = ((IrisApp) context
					.getApplicationContext()).getDatabaseManager();

			if (databaseManager != null) {

				// Dispatched on the main thread 100 ms later. For a null id observers get the base
				// URI; otherwise they get a path built from the same resource string with a
				// contactId query parameter.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						if (context != null) {
							Uri uri = Uri.parse(context.getString(R.string.contactsupdate));
							if (contactId != null) {
								Uri.Builder uriBuilder = new Uri.Builder()
										.appendPath(context.getString(R.string.contactsupdate));
								uri = uriBuilder.appendQueryParameter(
										"contactId", contactId).build();
							}

							databaseManager.dispatchChange(false, uri);

						}
					}
				}, 100);

			}
		} catch (Exception ex) {
			Logger.error("ContactsManager", ex.getMessage(),
					ex);
		}
	}

	/**
	 * Get singleton instance of the class
	 * 
	 * @return - The singleton object
	 */
	public static ContactsManager getInstance() {
		// Rebuilt when clearInstance cleared it, or when the constructor failed before the handler
		// was set.
		if (instance == null || instance.handler == null) {

			instance = new ContactsManager(AppUtils.getAppContext());
		}

		return instance;
	}

	// ______________________________________________________VCARD Specific___________________________________________________//
	public void parseVCard(VCardBean vBean) {
		// Fills the VCardBean from its Base64 vcard XML. Tag names are matched case-sensitively,
		// and only text directly inside a tag counts. Errors are only logged, so fields set before
		// a failure stay set.
		Logger.verbose( "ContactsManager", "Parsing VCard Info");
		try {
			String xmlString = AppUtils.decodeBase64(vBean.getVcard());

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(xmlString));

			int eventType = xpp.getEventType();
			String tagName = null;

			// Parse through the xml tags and keep the values of interest
			while (eventType != XmlPullParser.END_DOCUMENT) {

				String text = null;
				if (eventType == XmlPullParser.START_DOCUMENT) {

				} else if (eventType == XmlPullParser.START_TAG) {
					tagName = xpp.getName();
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = null;
				} else if (eventType == XmlPullParser.TEXT) {
					text = xpp.getText();
					if (tagName != null) {
						if (tagName.equals("SIPURI")) {
							vBean.setSipURI(text);
						} else if (tagName.equals("CALL")) {

							// CALL and CHAT text is Base64 again inside the card and is stored
							// decoded. buildVCardString encodes it back.
							vBean.setConfCall(AppUtils.decodeBase64(text));
						} else if (tagName.equals("CHAT")) {

							vBean.setChat(AppUtils.decodeBase64(text));
						} else if (tagName.equals("BINVAL")) {
							// The avatar stays Base64 here; writeAvatar decodes it.
							vBean.setAvatar(text);
						} else if (tagName.equals("TYPE")) {
							vBean.setMimeType(text);
						} else if (tagName.equals("PRODID")) {
							vBean.setProdId(text);
						}
					}
				}
				eventType = xpp.next();
			}

		} catch (Exception ex) {
			Logger.error("ContactsManager", ex.getMessage(),
					ex);
			Logger.error("VCardBean","Error parsing vCardBean",ex);
		}
	}

	/**
	 * Rewrites the stored contact storage on a new thread. In the contact whose id equals the
	 * given contact's private id, the display name and home_phone text are replaced. contactXML,
	 * when not null, goes in before the closing contacts tag, and the result is uploaded. The
	 * listener gets 200 when the server accepted it and 300 otherwise.
	 */
	public void sendContactStorage(final Contact contact,
			final String personalPhoneNumber, final String contactXML,
			final ContactStorageListener listener) {

		Thread setContactStorage = new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs before the stored copy is loaded, so the rewrite starts from what this
				// refresh leaves in local storage.
				ConfigManager.getInstance().refreshContactStorage();

				byte[] xmlStorageData = AppUtils.loadContactStorage();
				InputSource is;
				try {
					SAXParserFactory factory = SAXParserFactory.newInstance();

					// Namespace processing is off so qName carries the raw tag name the handler
					// compares.
					factory.setFeature("http://xml.org/sax/features/namespaces",
							false);
					factory.setFeature(
							"http://xml.org/sax/features/namespace-prefixes",
							false);

					SAXParser saxParser = factory.newSAXParser();
					final String privateId = contact.getPrivateId();
					final StringWriter writer = new StringWriter();
					final XmlSerializer xmlSerializer = Xml.newSerializer();
					xmlSerializer.setOutput(writer);

					DefaultHandler handler = new DefaultHandler2() {

						// Holds the new timestamp written into the document, which is sent along
						// with the upload.
						public String timestamp;
						boolean saved = false;
						boolean answered = false;
						boolean inTargetContact = false;
						boolean inDisplayName = false;
						boolean inHomePhone = false;
						boolean displayNameWritten = false;
						boolean homePhoneWritten = false;
						String currentCommType = null;

						// ===========================================================
						// Methods from SAX ContentHandler
						// ===========================================================

						@Override
						public void startDocument() {
							try {
								xmlSerializer.startDocument("UTF-8", true);
							} catch (Exception ex) {
								Logger
										.error("ContactsManager", ex.getMessage(),
												ex);
							}
						}

						@Override
						public void startElement(String uri, String localName,
								String qName, Attributes attributes) {
							try {
								// Every element is copied; only text is replaced.
								xmlSerializer.startTag("", qName);

								if ("contact".equalsIgnoreCase(qName)) {
									String id = attributes.getValue("id");
									// An absent id attribute never matches.
									if (privateId.equals(id)) {
										inTargetContact = true;
									}
								}

								if (inTargetContact) {
									if ("display_name".equals(qName)) {
										inDisplayName = true;
									}
								}

								for (int i = 0; i < attributes.getLength(); i++) {
									String attrName = attributes.getQName(i);
									String attrValue = attributes.getValue(i);
									// Any timestamp attribute is rewritten as the formatted date,
									// a space and the app version.
									if ("timestamp".equalsIgnoreCase(attrName)) {
										attrValue = DateFormatter.getFormattedDate()
												+ " " + AppUtils.getAppVersion();
										timestamp = attrValue;
									}
									if (inTargetContact) {
										// A home_phone communication inside the target contact has
										// its text replaced.
										if ("type".equalsIgnoreCase(attrName)) {
											if ("home_phone"
													.equalsIgnoreCase(attrValue)) {
												currentCommType = "home_phone";
												inHomePhone = true;
											}
										}
									}
									xmlSerializer.attribute("", attrName,
											attrValue);
								}
							} catch (Exception ex) {
								Logger
										.error("ContactsManager", ex.getMessage(),
												ex);
							}
						}

						@Override
						public void characters(char[] ch, int start, int length) {
							try {
								String text = new String(ch, start, length);
								// Only the first text chunk of the element is replaced. The flag
								// is cleared at once, so a second chunk would be copied unchanged.
								if (inDisplayName) {
									text = contact.getDisplayName();
									// Reset the indicator so it is not checked
									// again
									inDisplayName = false;
									displayNameWritten = true;
								}
								if (inHomePhone) {
									text = personalPhoneNumber;
									// Reset the indicator so it is not checked
									// again
									inHomePhone = false;
									homePhoneWritten = true;
								}
								xmlSerializer.text(text);
							} catch (Exception ex) {
								Logger
										.error("ContactsManager", ex.getMessage(),
												ex);
							}
						}

						@Override
						public void endElement(String uri, String localName,
								String qName) {
							try {
								// Check if the element may need custom handling
								if ("contact".equalsIgnoreCase(qName)) {
									// Missing elements are appended before the contact closes, so
									// the target always ends up with a display name and a
									// home_phone number.
									if (inTargetContact) {
										inTargetContact = false;
										// Check if we have written display
										// name yet for this contact
										if (!inDisplayName
												&& !displayNameWritten) {
											// The display name could not be
											// found,
											// add it now to make sure
											// something is there
											xmlSerializer.startTag("",
													"display_name");
											xmlSerializer
													.text(contact.getDisplayName());
											xmlSerializer.endTag("",
													"display_name");
										}
										if (!inHomePhone && !homePhoneWritten) {
											// Do the same for the home phone
											// number
											xmlSerializer.startTag("",
													"communication");
											xmlSerializer.attribute("", "type",
													"home_phone");
											xmlSerializer
													.text(personalPhoneNumber);
											xmlSerializer.endTag("",
													"communication");
										}
									}
								} else if (inTargetContact
										&& "display_name".equalsIgnoreCase(qName)) {
									// An empty display_name gets no characters call, so the name
									// is written here.
									if (!displayNameWritten) {
										xmlSerializer
												.text(contact.getDisplayName());
									}
								} else if (inTargetContact
										&& "communication".equalsIgnoreCase(qName)) {
									// The same applies to an empty home_phone element. inHomePhone
									// stays set afterwards, which also stops the contact end from
									// adding a second one.
									if (!homePhoneWritten) {
										if ("home_phone"
												.equalsIgnoreCase(currentCommType)) {
											xmlSerializer
													.text(personalPhoneNumber);
										}
									}
									currentCommType = null;
								} else if ("contacts".equals(qName)
										&& contactXML != null) {
									// The serializer is flushed first so its buffered output
									// reaches the writer before the raw fragment. contactXML
									// bypasses escaping and must already be well-formed XML.
									xmlSerializer.flush();
									writer.write(contactXML);
								}

								xmlSerializer.endTag("", qName);
							} catch (Exception ex) {
								Logger
										.error("ContactsManager", ex.getMessage(),
												ex);
							}
						}

						@Override
						public void endDocument() {
							try {
								xmlSerializer.endDocument();
								xmlSerializer.flush();
								final String csXml = writer.toString();

								final DatabaseManager databaseManager = ((IrisApp) context
										.getApplicationContext()).getDatabaseManager();

								ConfigManager
										.getInstance()
										.setContactStorage(
												timestamp,
												csXml,
												new Callback<UMSResponse>() {
													@Override
													public void onResponse(
															Call<UMSResponse> call,
															Response<UMSResponse> response) {
														UMSResponse respBody = response
																.body();
														// Only a body that is not an error response counts
														// as saved. Then the contact is cached and stored in
														// the database, and the uploaded XML becomes the
														// local copy.
														if (respBody != null
																&& !respBody
																.isErrorResponse()) {
															saved = true;
															ContactsManager
																	.getInstance()
																	.cacheContact(
																			contact,
																			contact.getContactId());
															databaseManager
																	.saveContact(contact);
															// Saving the
															// string to a file
															AppUtils
																	.saveContactStorage(csXml
																			.getBytes());
															Logger
																	.debug("ContactsManager",
																			"Successfully set Contact Storage");
														} else {
															Logger
																	.debug("ContactsManager",
																			"Error setting Contact Storage : "
																					+ response
																					.code()
																					+ "::"
																					+ response
																					.message());
														}
														// Notify the waiting
														// thread that we are done
														synchronized (syncLock) {
															answered = true;
															syncLock.notifyAll();
														}
													}

													@Override
													public void onFailure(
															Call<UMSResponse> call,
															Throwable t) {
														Logger
																.error("ContactsManager",
																		t.getMessage(),
																		t);
														// Notify the waiting
														// thread that we are done
														synchronized (syncLock) {
															answered = true;
															syncLock.notifyAll();
														}
													}
												});
								// The thread waits here until either callback has answered, so saved
								// is read only after the server answered.
								synchronized (syncLock) {
									while (!answered) {
										syncLock.wait();
									}
								}
								if (!saved) {
									// If failed or was unable to be stored,
									// show a Toast to notify the user
									ContactsManager.this.handler.post(new Runnable() {

										@Override
										public void run() {
											Toast
													.makeText(
															context,
															context
																	.getString(R.string.set_contact_storage_error),
															Toast.LENGTH_LONG)
													.show();
										}
									});
								}
								// 200 for saved, 300 otherwise.
								listener.onResult(saved ? 200 : 300);

							} catch (Exception ex) {
								Logger
										.error("ContactsManager", ex.getMessage(),
												ex);
							}
						}
					};

					Reader inputStringReader = new InputStreamReader(
							new ByteArrayInputStream(xmlStorageData), "UTF-8");

					is = new InputSource(inputStringReader);
					is.setEncoding("UTF-8");
					saxParser.parse(is, handler);

				} catch (Exception ex) {
					// Parse failures end here with the error toast and 300, and so does a missing
					// local copy.
					if (xmlStorageData != null) {
						Logger
								.debug("ContactsManager",
										"Unable to parse Contact Storage XML : "
												+ new String(xmlStorageData));
					}

					handler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(
									context,
									context
											.getString(R.string.set_contact_storage_error),
									Toast.LENGTH_LONG).show();
						}
					});
					listener.onResult(300);
					Logger.error("ContactsManager", ex.getMessage(),
							ex);
				}
			}
		});
		setContactStorage.start();

	}

	/**
	 * Parses each card that has vcard data, stores its avatar and saves it; cards without vcard
	 * data are skipped.
	 */
	public void initializeVCards(List<VCardBean> vCardList,
			boolean postNotification) {
		Logger.debug( "ContactsManager",
				"[ContactsManager] initializing VCards");
		try {
			if (vCardList != null) {
				for (VCardBean vCardBean : vCardList) {
					if (vCardBean.getVcard() != null) {
						parseVCard(vCardBean);

						// The raw vcard is dropped only once a SIP URI was parsed from it;
						// otherwise it stays in the saved card.
						if (vCardBean.getSipURI() != null) {
							vCardBean.setVcard(null);
						}
						// Store the Image
						writeAvatar(vCardBean);
						// Cleared after the image is written so the Base64 image is not saved in
						// the database.
						vCardBean.setAvatar(null);

						// Store into DB
						saveVCardToDb(vCardBean);
					}
				}
			}
		} finally {
			// Posted even when a card failed part way; the exception then still reaches the caller
			// after this block.
			if (postNotification) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						try {
							DatabaseManager databaseManager = ((IrisApp) context
									.getApplicationContext()).getDatabaseManager();

							if (databaseManager != null) {
								Uri uri = Uri.parse("observer:contactupdate");
								databaseManager.dispatchChange(false, uri);
							}
						} catch (Exception ex) {
							Logger
									.error("ContactsManager",
											"In intializeVCard() "
													+ ex.getLocalizedMessage(),
											ex);
						}

					}
				}, 100);
			} else {
				// Without a notification, a failure is not passed on
				return;
			}
		}
	}

	/**
	 * Save the avatar image to this location in memory.
	 * 
	 * @param vCardBean
	 *            The VCard Message from UMS Server
	 * @return void
	 */
	private void writeAvatar(VCardBean vCardBean) {

		if (vCardBean == null) {
			Logger
					.debug("ContactsManager",
							"In writeAvatar() vcard is null, cannot store avatar image in device memory");
			return;
		}

		FileOutputStream fout = null;
		Logger
				.verbose("ContactsManager",
						"Storing Avatar image in the device memory");
		String avatarBinVal = vCardBean.getAvatar();
		String jid = vCardBean.getJid();

		// The image lives at VCARD_LOC/<jid>.png, where buildVCardString reads it back.
		String filePath = PreferenceStore.getString(
				"VCARD_LOC", null);
		File file = new File(filePath, jid + ".png");
		if (avatarBinVal != null && jid != null) {
			// Only the file write is inside the try, so invalid Base64 throws
			// IllegalArgumentException out of this method.
			byte[] data = Base64.decode(avatarBinVal,
					Base64.NO_WRAP);
			Bitmap decodedByte = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Data that does not decode to a bitmap leaves any older file in place.
			if (decodedByte != null) {
				try {
					fout = new FileOutputStream(file);

					// PNG is lossless, so the quality value 100 has no effect.
					decodedByte.compress(Bitmap.CompressFormat.PNG, 100, fout);
					Logger.debug("ContactsManager", "savedImage " + jid);

					// The image cache is updated with the written file's size.
					ImageLoader.getInstance(
							AppUtils.getAppContext())
							.addImage(jid, new BitmapDrawable(null, decodedByte),
									file.getAbsolutePath(), "png", file.length());
				} catch (Exception e) {
					Logger.error("ContactsManager", e.getMessage(),
							e);
				} finally {
					if (fout != null)
						try {
							fout.close();
						} catch (IOException e) {
							Logger.error("ContactsManager",
									e.getLocalizedMessage(), e);
						}
				}
			}
		} else {
			// Check if the File exist or not?
			if (file.exists()) {
				// No avatar, or no jid, removes the stored file and the cached image, so a cleared
				// avatar disappears.
				file.delete();

				// Also remove old image from the cache
				ImageLoader.getInstance(
						AppUtils.getAppContext()).removeImage(jid, true);
			}

			else {
				Logger.debug("ContactsManager",
						"Image doesnot exist to remove from cache for jid "
								+ jid);
			}
		}

	}

	/**
	 * Saves the VCard information in the VCARD table
	 * 
	 * @param vCard
	 *            The VCardBean object with the information from the contact
	 */
	private void saveVCardToDb(VCardBean vCard) {
		if (context != null) {
			Logger.verbose("ContactsManager", "Updating VCard to DB");
			DatabaseManager databaseManager = ((IrisApp) context
					.getApplicationContext()).getDatabaseManager();
			databaseManager.saveVCard(vCard);
		}
	}

	/**
	 * Saves the contact storage data to the contacts, favorites and groups
	 * tables
	 * 
	 * @param csData
	 *            The ContactStorage object with the parsed information
	 */
	public void saveContactStorage(ContactStorageData csData) {
		// Replaces favourites, groups and members with the parsed data. Contacts are inserted
		// without clearing their table.
		long timeTaken = System.currentTimeMillis();

		DatabaseManager databaseManager = ((IrisApp) context
				.getApplicationContext()).getDatabaseManager();
		List<FavoriteBean> favoritesList = csData
				.getFavorites();
		// Cleared even when the parsed list is null, which leaves no favourites.
		databaseManager.clearTable(FavoriteBean.class);
		if (favoritesList != null) {
			databaseManager.insertFavorites(favoritesList);
		}
		List<ContactGroup> groupList = csData.getGroups();
		List<Contact> csList = csData.getContacts();
		List<Contact> contactList = databaseManager.getAllContacts();
		// Storage XML carries no user id. Each parsed contact without one takes it from the stored
		// contact with the same contact id or jid (case-insensitive) before being inserted.
		if(contactList != null  && csList != null){
			for (Contact csContact: csList) {
				if(csContact != null && TextUtils.isEmpty(csContact.getUserId())){
					for (Contact dbContact: contactList) {
						if((!TextUtils.isEmpty(dbContact.getContactId()) && dbContact.getContactId().equalsIgnoreCase(csContact.getContactId())) ||  (!TextUtils.isEmpty(dbContact.getJid()) && dbContact.getJid().equalsIgnoreCase(csContact.getJid())) ){
							csContact.setUserId(dbContact.getUserId());
							break;
						}
					}
					
				}
			}
		}		
		
		
		// The lock is the interned string literal, so any code synchronizing on the same literal
		// shares it. The contacts, group and member tables are changed while holding it.
		synchronized ("ContactsManager") {
			databaseManager.insertContacts(csList);
			databaseManager.clearTable(ContactGroup.class);
			databaseManager.clearTable(GroupMember.class);
			if (groupList != null) {
				databaseManager.insertGroups(groupList);	
			}
		}

		timeTaken = System.currentTimeMillis() - timeTaken;
		Logger.debug("ContactsManager", "Updated CS took : "
				+ timeTaken);
	}

	/**
	 * Begins a new search for contact information using the directory and the
	 * locally stored database
	 * 
	 * @param query
	 *            The search query to be used for the contact lookup
	 * @param listener
	 *            The listener to callback to the class
	 */
	public void startSearch(final String query,
			final ContactSearchListener listener) {
		// Defaults: query the local database too and start at index 0.
		startSearch(query, listener, true, 0);
	}

	/**
	 * Begins a new search for contact information using the directory and the
	 * locally stored database
	 * 
	 * @param query
	 *            The search query to be used for the contact lookup
	 * @param listener
	 *            The listener to callback to the class
	 * @param dbQuery
	 *            Indicator if the query is to be run on the local database
	 */
	public void startSearch(final String query,
			final ContactSearchListener listener,
			final boolean dbQuery, int startIndex) {

		// removeCallbacks only drops a task that has not run yet; a task that already started its
		// thread is not stopped.
		if (searchTask != null) {
			// Stop the previous search if one is currently running
			handler.removeCallbacks(searchTask);
		}

		searchTask = new ContactSearchTask(context, query, listener, dbQuery, startIndex);
		handler.post(searchTask);
	}

	/**
	 * Attempts to get the contact information for a contact by its id
	 * 
	 * @param contactId
	 *            Identifier for the contact being extracted
	 * 
	 * @return ContactInfo object with information for the requested contact (or
	 *         null if it was not located)
	 */
	public ContactInfo getContactInfoById(
			String contactId) {
		ContactInfo contactInfo = null;
		// An empty id returns null without a lookup.
		if (!TextUtils.isEmpty(contactId)) {

			contactInfo = UserProfileManager.getInstance()
					.getContactInfoByImpId(contactId);
		}

		return contactInfo;
	}

	/**
	 * Attempts to get whether the favorite status
	 * for a contact by its ContactId. return true if it is favorite or else false returned.
	 * 
	 * @param contactId
	 *            Identifier for the contact being extracted
	 * 
	 * @return true if it is favorite or else false
	 */
	public boolean isFavoriteContact(String contactId) {
		boolean isFavoriteContact = false;
		if (context == null || TextUtils.isEmpty(contactId)) {
			return isFavoriteContact;
		}
		Logger.verbose("ContactsManager",
				"Checking the Contact with contactId:" + contactId
						+ " is favorite or not");
		DatabaseManager databaseManager = ((IrisApp) context
				.getApplicationContext()).getDatabaseManager();
		if (databaseManager != null) {
			isFavoriteContact = databaseManager.isFavorite(contactId);
		}
		return isFavoriteContact;
	}
	
	/**
	 * Attempts to get whether the favorite status
	 * for a contact by its impId. return true if it is favorite or else false returned.
	 * 
	 * @param contactId
	 *            Identifier for the contact being extracted
	 * 
	 * @return true if it is favorite or else false
	 */
	public boolean isFavoriteContactByImpId(String contactId) {
		boolean isFavoriteContact = false;
		if (context == null) {
			return isFavoriteContact;
		}
		Logger.verbose("ContactsManager",
				"Checking the Contact with contactId:" + contactId
						+ " is favorite or not");
		DatabaseManager databaseManager = ((IrisApp) context
				.getApplicationContext()).getDatabaseManager();
		if (databaseManager != null) {
			isFavoriteContact = databaseManager.isFavoriteByImpId(contactId);
		}
		return isFavoriteContact;
	}

	/***
	 * This is the fetch call for all the groups
	 */
	public void loadGroups(final DataLoadListener listener) {
		// The listener is called on this worker thread, not the main thread, and not at all
		// without a database manager.
		Thread getGroups = new Thread("Groups") {
			@Override
			public void run() {
				super.run();

				DatabaseManager databaseManager = ((IrisApp) context
						.getApplicationContext()).getDatabaseManager();
				if (databaseManager != null) {
					List<ContactGroup> groups = databaseManager.getGroups();
					if (listener != null) {
						listener.onDataLoaded(groups);
					}
				}
			}
		};

		getGroups.start();

	}

	/**
	 * Loads the groups matching the given group id
	 */
	public void loadGroup(final String groupId,
			final DataLoadListener listener) {
		// Threading is the same as in loadGroups.
		Thread getGroup = new Thread("Group") {
			@Override
			public void run() {
				super.run();

				DatabaseManager databaseManager = ((IrisApp) context
						.getApplicationContext()).getDatabaseManager();
				if (databaseManager != null) {
					List<ContactGroup> groups = databaseManager
							.getGroupsById(groupId);
					if (listener != null) {
						listener.onDataLoaded(groups);
					}
				}
			}
		};

		getGroup.start();
	}

	/**
	 * This is used to search the directory for contact information using a
	 * query
	 * 
	 * @param query
	 *            The query to use to search the directory
	 * @param listener
	 *            The class to callback with the result
	 */
	public void searchDirectory(String query,
			final DirectorySearchListener listener, int startIndex ) {
		// Results are sorted by last name unless AppUtils.sortByFirstName is set.
		String sort = "lastName";
		
		if(AppUtils.sortByFirstName){
			sort = "firstName";
		}
		
		// For UMS based implementation, make CS retrieval request
		if (AppUtils.isUmsEnabled()) {
			// -1 marks a new search, and indexes of 0 or less are sent as 1. So -1 gives index 1
			// as a new search, 0 gives index 1 as a continuation, and 25 stays 25.
			boolean isNewSearch = startIndex == -1;
			int index = startIndex <= 0 ? 1 : startIndex;
			ConfigManager
					.getInstance().searchDirectory(index, query,
							sort, listener, isNewSearch);
		}
		
		else
		{
						
				// SETUP METHODS FOR CALLBACKS FOR SEARCH/LOOKUPS
				List<DirectoryType> domains = new ArrayList<DirectoryType>();
				// Without UMS only the enterprise directory is searched, and startIndex is passed
				// unchanged.
				domains.add(DirectoryType.ENTERPRISE);

				UserProfileManager
						.getInstance()
						.getDirectory(UserProfileManager.getInstance().getSession())
						.searchDirectory(query,sort, listener, 0L, domains, false, startIndex);
			

		}
	}

	/**
	 * For the UMS based implementation, asks the storage server to refresh
	 * the directory information
	 */
	public void refreshDirectory() {

		// For UMS based implementation, make CS retrieval request
		if (AppUtils.isUmsEnabled()) {
			ConfigManager
					.getInstance().refreshDirectory();
		}
	}

	// =============================================================================================
	// ContactInfo <-> Contact Conversion Methods
	// =============================================================================================

	/**
	 * Convenience method used to convert a ContactInfo object to a Contact
	 * object
	 * 
	 * @param contactInfo
	 *            ContactInfo object to be converted
	 * @return Contact object with information from the associated ContactInfo
	 */
	public Contact toContact(ContactInfo contactInfo) {
		Contact contact = null;
		if (contactInfo == null) {
			return contact;
		}

		Logger.verbose("ContactsManager",
				"transform ContactInfo To Contact");

		contact = new Contact();

		contact.setFirstName(contactInfo.getFirstName());
		contact.setLastName(contactInfo.getLastName());

		contact.setEmail(contactInfo.getEmail());
		contact.setJid(contactInfo.getImpId());// Jid or Contact Login Id

		contact.setNumber(contactInfo.getNumber());
		contact.setContactId(contactInfo.getImpId());

		contact.setUserId(contactInfo.getUserId());

		boolean isBroadworksUser = false;
		// Without an imp id, the user id serves as contact id and private id, and is also added
		// below as a bw_userid number (type 5).
		if (TextUtils.isEmpty(contactInfo.getImpId())) {
			// Login Id is Null
			isBroadworksUser = true;

			contact.setContactId(contactInfo.getUserId());
			contact.setPrivateId(contactInfo.getUserId());

		} else {
			// With an imp id a fresh private id is generated, so converting the same ContactInfo
			// twice gives two different private ids.
			contact.setPrivateId(String.valueOf(AppUtils
					.generateId()));
		}

		// Build Display Name
		String displayName = AppUtils
				.buildDisplayName(contactInfo);
		contact.setDisplayName(displayName);

		// Set Contact Address
		ContactAddress address = new ContactAddress();
		address.setCity(contactInfo.getCity());
		address.setContactId(contact.getContactId());
		address.setStreet(contactInfo.getStreet());
		address.setStreet2(contactInfo.getStreet2());
		address.setCountry(contactInfo.getCountry());
		address.setPostalCode(contactInfo.getPostalCode());
		// The region field holds the location.
		address.setRegion(contactInfo.getLocation());
		address.setAddressType(1);
		address.setState(contactInfo.getState());

		contact.setAddress(address);

		ArrayList<ContactNumber> numbersList = new ArrayList<>();
		// Always five numbers, some possibly with null addresses.
		numbersList = addContactNumbers(numbersList, contact, contactInfo);

		// Without a login id, keep the user id as the BroadWorks user id
		if (isBroadworksUser) {
			ContactNumber numberType = new ContactNumber();
			numberType.setAddress(contactInfo.getUserId());
			numberType.setStatus(1);
			numberType.setType(5);
			numberType.setContactId(contact.getContactId());
			numbersList.add(numberType);
		}
		contact.setNumbers(numbersList);

		ContactDetails details = new ContactDetails();
		details.setContactId(contact.getContactId());
		details.setHiraganaFirstName(contactInfo.getHiraganaFirstName());
		details.setHiraganaLastName(contactInfo.getHiraganaLastName());
		details.setDepartment(contactInfo.getDepartment());
		details.setTitle(contactInfo.getTitle());
		details.setLocation(contactInfo.getLocation());

		contact.setDetails(details);
		return contact;
	}

	/**
	 * Appends five entries whatever their values: work (2, the default), conference (3, with pin),
	 * extension (4), mobile (8) and pager (9). Entries may have null addresses, which
	 * buildContactsXml leaves out. Returns the same list it was given.
	 */
	public ArrayList<ContactNumber> addContactNumbers(
			ArrayList<ContactNumber> contactNumbersList, Contact contact,
			ContactInfo newContactInfo) {

		ContactNumber numberType = new ContactNumber();
		numberType.setAddress(newContactInfo.getWorkPhone(false));
		numberType.setDefault(true);
		numberType.setType(2);
		numberType.setContactId(contact.getContactId());
		contactNumbersList.add(numberType);

		numberType = new ContactNumber();
		numberType.setAddress(newContactInfo.getConferenceNumber());
		numberType.setStatus(1);
		numberType.setPin(newContactInfo.getConferencePin());
		numberType.setType(3);
		numberType.setContactId(contact.getContactId());
		contactNumbersList.add(numberType);

		numberType = new ContactNumber();
		numberType.setAddress(newContactInfo.getExtension());
		numberType.setStatus(1);
		numberType.setType(4);
		numberType.setContactId(contact.getContactId());
		contactNumbersList.add(numberType);

		numberType = new ContactNumber();
		numberType.setAddress(newContactInfo.getMobile());
		numberType.setStatus(1);
		numberType.setType(8);
		numberType.setContactId(contact.getContactId());
		contactNumbersList.add(numberType);

		numberType = new ContactNumber();
		numberType.setAddress(newContactInfo.getPager());
		numberType.setStatus(1);
		numberType.setType(9);
		numberType.setContactId(contact.getContactId());
		contactNumbersList.add(numberType);

		return contactNumbersList;
	}

	/**
	 * Updates the given contact in place and returns it. The contact id and jid are replaced by
	 * the new imp id even when it is empty. An existing address and existing details keep their
	 * own contact id. The number list is rebuilt, so numbers of other types are dropped.
	 */
	public Contact updateContact(Contact contact,
			ContactInfo newContactInfo) {
		Logger.verbose("ContactsManager",
				"transform ContactInfo To Contact");

		contact.setFirstName(newContactInfo.getFirstName());
		contact.setLastName(newContactInfo.getLastName());

		contact.setEmail(newContactInfo.getEmail());
		contact.setJid(newContactInfo.getImpId());// Jid or Contact Login Id

		contact.setNumber(newContactInfo.getNumber());
		contact.setContactId(newContactInfo.getImpId());

		contact.setUserId(newContactInfo.getUserId());

		ContactAddress address = contact.getAddress();
		if (address == null) {
			address = new ContactAddress();
			address.setContactId(contact.getContactId());
			contact.setAddress(address);
		}

		address.setCity(newContactInfo.getCity());
		address.setStreet(newContactInfo.getStreet());
		address.setStreet2(newContactInfo.getStreet2());
		address.setCountry(newContactInfo.getCountry());
		address.setPostalCode(newContactInfo.getPostalCode());
		address.setRegion(newContactInfo.getLocation());
		address.setState(newContactInfo.getState());

		ContactDetails details = contact.getDetails();
		if (details == null) {
			details = new ContactDetails();
			details.setContactId(contact.getContactId());
			contact.setDetails(details);
		}
		details.setHiraganaFirstName(newContactInfo.getHiraganaFirstName());
		details.setHiraganaLastName(newContactInfo.getHiraganaLastName());
		details.setTitle(newContactInfo.getTitle());
		details.setDepartment(newContactInfo.getDepartment());
		details.setLocation(newContactInfo.getLocation());

		ArrayList<ContactNumber> numbersList = new ArrayList<>();
		numbersList = addContactNumbers(numbersList, contact, newContactInfo);

		contact.setNumbers(numbersList);

		return contact;

	}

	/**
	 * Convenience method used to convert a Contact object to a ContactInfo
	 * Object
	 * 
	 * @param contact
	 *            Contact object to be converted
	 * 
	 * @return ContactInfo object with information from the associated Contact
	 */
	public ContactInfo toContactInfo(Contact contact) {
		ContactInfo contactInfo = null;

		Logger.verbose("ContactsManager",
				"transform Contact To ContactInfo");

		if (contact == null) {
			return contactInfo;
		}
		contactInfo = new ContactInfo();

		contactInfo.setFirstName(contact.getFirstName());
		contactInfo.setLastName(contact.getLastName());
		if (!TextUtils.isEmpty(contact.getDisplayName())) {
			contactInfo.setDisplayName(contact.getDisplayName());
		}
		try {
			contactInfo.setJid(contact.getJid()); // Jid
		} catch (Exception ex) {
			Logger.warn("ContactsManager",
					ex.getMessage());
		}
		contactInfo.setEmail(contact.getEmail()); // Email
		// The primary number is only a fallback; a type 2 number below overrides it.
		contactInfo.setWorkPhone(contact.getNumber());
		// Falls back to the private id when the contact id is empty.
		contactInfo.setImpId(TextUtils.isEmpty(contact.getContactId()) ? contact.getPrivateId()
				: contact.getContactId()); // User

		try {
			ContactAddress contactAddress = contact.getAddress();
			if (contactAddress != null) {
				contactInfo.setStreet(contactAddress.getStreet());// STREET
				contactInfo.setStreet2(contactAddress.getStreet2());// STREET2
				contactInfo.setCity(contactAddress.getCity());// CITY
				contactInfo.setCountry(contactAddress.getCountry()); // Country
				contactInfo.setPostalCode(contactAddress.getPostalCode());// Postal Code
				contactInfo.setLocation(contactAddress.getRegion());// Region
				contactInfo.setState(contactAddress.getState());// State
			}
		} catch (Exception ex) {
			Logger.warn("ContactsManager",
					ex.getMessage());
		}

		try {
			// Location comes from the address region and is replaced by the details location when
			// details exist.
			ContactDetails contactDetail = contact.getDetails();
			if (contactDetail != null) {
				contactInfo.setHiraganaFirstName(contactDetail.getHiraganaFirstName()); // Hiragana First
				contactInfo.setHiraganaLastName(contactDetail.getHiraganaLastName()); // Hirigana last
				contactInfo.setDepartment(contactDetail.getDepartment()); // Department
				contactInfo.setTitle(contactDetail.getTitle()); // Title
				contactInfo.setLocation(contactDetail.getLocation()); // Location

			}
		} catch (Exception ex) {
			Logger.warn("ContactsManager",
					ex.getMessage());
		}
		// Type codes match those set in toContact and addContactNumbers; other types are ignored.
		// A failure on one number stops the loop and keeps what was set so far.
		try {
			List<ContactNumber> contactNumbers = contact.getNumbers();
			for (ContactNumber number : contactNumbers) {

				if (number.getType().intValue() == 8) {
					contactInfo.setMobile(number.getAddress());
				} else if (number.getType().intValue() == 3) {
					contactInfo.setConferenceNumber(number.getAddress());
					contactInfo.setConferencePin(number.getPin());
				} else if (number.getType().intValue() == 4) {
					contactInfo.setExtension(number.getAddress());
				} else if (number.getType().intValue() == 2) {
					contactInfo.setWorkPhone(number.getAddress());
				} else if (number.getType().intValue() == 9) {
					contactInfo.setPager(number.getAddress());
				} else if (number.getType().intValue() == 0) {
					contactInfo.setHomePhone(number.getAddress());
				}
			}
		} catch (Exception ex) {
			Logger.warn("ContactsManager",
					ex.getMessage());
		}

		return contactInfo;
	}

	/**
	 * Convenience method used to convert a Contact objects to ContactInfo
	 * objects
	 * 
	 * @param contactList
	 *            Contact objects to be converted
	 * 
	 * @return ArrayList of ContactInfo objects with information from the
	 *         associated Contact objects
	 */
	public ArrayList<ContactInfo> toContactInfoList(
			List<Contact> contactList) {
		ArrayList<ContactInfo> contactInfoList = null;

		if (contactList == null) {
			return contactInfoList;
		}

		contactInfoList = new ArrayList<ContactInfo>();
		for (Contact contact : contactList) {
			ContactInfo contactInfo = toContactInfo(contact);
			// Update directory type
			contactInfo.setDirectoryType(2);
			contactInfoList.add(contactInfo);
		}

		return contactInfoList;
	}

	/***
	 * This is used to Load the favorites for viewing as soon as the user logs
	 * in without the need to sync it up
	 */
	public void loadFavorites(
			final DataLoadListener listener) {
		Logger.verbose( "ContactsManager",
				"Getting list of favorites contacts");

		// The listener is called on this worker thread.
		Thread searchThread = new Thread("searchDirectory") {
			@Override
			public void run() {
				// Get the favorite contacts from the database
				DatabaseManager databaseManager = ((IrisApp) context
						.getApplicationContext()).getDatabaseManager();
				if (databaseManager != null) {

					List<Contact> contacts = databaseManager.getFavorites();

					listener.onDataLoaded(contacts);
				}
			}
		};

		searchThread.start();

	}

	/**
	 * Register the content observer in the system.
	 * 
	 * @param observer
	 *            instance of the contentObserver to register for
	 * @return void
	 */
	public void registerObserver(ContentObserver observer) {
		if (observer == null) {
			return;
		}
		if (context == null) {
			return;
		}
		Logger.verbose("ContactsManager",
				"Registering the ContentObserver" + observer);

		DatabaseManager databaseManager = ((IrisApp) context
				.getApplicationContext()).getDatabaseManager();
		if (databaseManager != null) {
			// Registered under the class name as key. unregisterObserver passes only that key, not
			// the observer.
			databaseManager.registerObserver(
					ContactsManager.class.getSimpleName(),
					observer);
		}

	}

	/**
	 * @param observer
	 *            instance of the contentObserver to remove
	 * @return void
	 */
	public void unregisterObserver(ContentObserver observer) {
		if (observer == null) {
			return;
		}
		if (context == null) {
			return;
		}
		Logger.verbose("ContactsManager",
				"UnRegistering the ContentObserver" + observer);
		try {
			DatabaseManager databaseManager = ((IrisApp) context
					.getApplicationContext()).getDatabaseManager();
			if (databaseManager != null) {
				databaseManager.unregisterObserver(
						ContactsManager.class.getSimpleName());
			}
		} catch (Exception ex) {
			Logger.error("ContactsManager",
					ex.getMessage(), ex);
		}

	}

	/**
	 * Clear The instance of the contact manager
	 */
	public void clearInstance() {
		Logger.verbose("ContactsManager",
				"Clear Instance");
		// Without a context, most methods here return early. The next getInstance builds a fresh
		// object with an empty cache.
		context = null;
		instance = null;
	}

	public void updateGroupsForContact(
			final ContactInfo contactInfo,
			final List<ContactGroup> memberGroups, final ContactStorageListener listener) {
		
		// Runs on a new thread. It refreshes storage, makes sure the contact exists locally,
		// writes its group memberships and uploads the groups. The database manager acquired here
		// and the transaction begun here are ended by uploadContactStorage, which marks the
		// transaction successful only when the server accepts the upload.
		Thread updateGroups = new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.debug( "ContactsManager", "SyncIssue::refreshContactStorage Before Calling for updateGroupsForContact");
				ConfigManager.getInstance().refreshContactStorage();
				Logger.debug( "ContactsManager", "SyncIssue::refreshContactStorage After Calling for updateGroupsForContact");
				
				if (context != null) {
					DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager().acquire();
					// Get the existing contacts
					Contact contact = null;
					// Looked up by imp id, else by user id.
					if (!TextUtils.isEmpty(contactInfo.getImpId())) {
						contact = databaseManager.getContact(contactInfo.getImpId());
					} else if (!TextUtils.isEmpty(contactInfo.getUserId())) {
						contact = databaseManager.getContact(contactInfo
								.getUserId());
					}
					// Begin transaction
					databaseManager.getTransactionHelper().beginTransaction();

					String contactsXML = null;
					// Check if contact is null
					if (contact == null) {
						Logger.debug("ContactsManager", "SyncIssue::updateGroupsForContact Contact is null");
						// Insert the contact if it doesn't exist
						contact = toContact(contactInfo);
						// Set the contact id
						contact.setPrivateId(String.valueOf(AppUtils.generateId()));
						// The private id was just replaced by a generated one, overriding
						// toContact's. An empty contact id falls back to it.
						if (TextUtils.isEmpty(contact.getContactId())) {
							contact.setContactId(contact.getPrivateId());
						}
						Logger.debug("ContactsManager", "SyncIssue::insert or update contact using privateId");
						databaseManager.saveContact(contact);

						List<Contact> contactArray = new ArrayList<Contact>();
						contactArray.add(contact);
						// Now it is required to build this contact' XML with
						// its new privateId for group storage
						contactsXML = buildContactsXml(contactArray);

						ConfigManager.getInstance().requestVCard(contact.getJid());
					}

					Logger.debug("ContactsManager", "SyncIssue::updateGroupsForContact Contact " + contact.getContactId());

					// Insert the groups
					databaseManager.updateContactGroups(contact, memberGroups);

					List<ContactGroup> groupList = databaseManager.getGroups();

					Logger.debug("ContactsManager", "SyncIssue::updateGroup");
					// Updating Group
					syncGroupList(contactsXML, groupList, listener,
							databaseManager);
				}

			}
		});

		updateGroups.start();
	}

	
	public void updateFavorite(
			final ContactInfo contactInfo,
			final boolean isFavorite, final ContactStorageListener listener) {
	
		Thread updateFavorite = new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.debug( "ContactsManager", "SyncIssue::refreshContactStorage Before Calling for updateFavorite");
				ConfigManager.getInstance().refreshContactStorage();
				Logger.debug( "ContactsManager", "SyncIssue::refreshContactStorage After Calling for updateFavorite");

				if (context != null) {
					// Same ownership as updateGroupsForContact: the acquired manager and the
					// transaction begun below are ended by uploadContactStorage.
					DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager().acquire();
					String contactId = contactInfo.getImpId();
					String contactsXML = null;
					// Begin transactions
					databaseManager.getTransactionHelper().beginTransaction();
					Contact contact = null;
					if (!TextUtils.isEmpty(contactId)) {
						contact = databaseManager.getContact(contactId);
					} else if (!TextUtils.isEmpty(contactInfo.getUserId())) {
						contact = databaseManager.getContact(contactInfo.getUserId());
					}
					StringBuilder favoritesXml = new StringBuilder();
					if (isFavorite) {
						if (contact == null) {
							Logger.debug("ContactsManager","SyncIssue::inserting the contact if it doesn't exist"+ contactId);
							// Insert the contact if it doesn't exist
							contact = toContact(contactInfo);
							contact.setPrivateId(String.valueOf(AppUtils.generateId()));
							databaseManager.saveContact(contact);

							// Generate contacts string XML for storage
							List<Contact> contactArray = new ArrayList<Contact>();
							contactArray.add(contact);
							contactsXML = buildContactsXml(contactArray);
						}

						// Save this contact as a favorite
						if (TextUtils.isEmpty(contactId)) {
							// Without an imp id the favourite is keyed by user id.
							Logger.debug("ContactsManager","SyncIssue::adding to favorite "+ contactInfo.getUserId());
							databaseManager.addFavorite(contactInfo
									.getUserId());
						} else {
							Logger.debug("ContactsManager","SyncIssue::adding to favorite "+ contactId);
							databaseManager.addFavorite(contactId);
						}

						ConfigManager.getInstance().requestVCard(contactId);

					} else {

						// Delete this contact from the list
						if (TextUtils.isEmpty(contactId)) {
							// Without an imp id, the stored contact's private id is preferred over
							// the user id.
							String id = contactInfo.getUserId();
							if (contact != null) {
								id = contact.getPrivateId();
							}
							Logger.debug("ContactsManager","SyncIssue::removing to favorite ContactId"+ id);
							databaseManager.removeFavorite(id);
						} else {
							Logger.debug("ContactsManager","SyncIssue::removing to favorite IMPID"+ contactId);
							databaseManager.removeFavoriteByImpId(contactId);
						}

					}

					// Fetch all the contacts on the favorites list
					List<Contact> favorites = databaseManager.getFavorites();

					// Rebuilt from the database: q is the 0-based position in getFavorites order
					// and id the private id. Two favourites with private ids 11 and 12 give
					// <favourites><favourite q="0" id="11"/><favourite q="1"
					// id="12"/></favourites>.
					favoritesXml.append("<favourites>");
					int index = 0;
					for (Contact favorite : favorites) {
						favoritesXml.append("<favourite q=\"");
						favoritesXml.append(index++);
						favoritesXml.append("\" id=\"");
						favoritesXml.append(favorite.getPrivateId());
						favoritesXml.append("\"/>");
					}
					favoritesXml.append("</favourites>");
					Logger.debug("ContactsManager","SyncIssue::updateContactStorage"+ favoritesXml.toString());
					// Updating Favorites Data
					uploadContactStorage(contactsXML, "favourites",
							favoritesXml.toString(), listener, databaseManager);
				}

			}
		});

		updateFavorite.start();
	}
	
	/**
	 * Deletes a group from the list
	 * 
	 * @param groupId
	 *            Identifier for the group being deleted
	 * @param listener
	 *            Listener for the callbacks from the storage server
	 */
	public void deleteGroup(final String groupId,
			final ContactStorageListener listener) {
		Thread deleteGroup = new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.debug( "ContactsManager", "SyncIssue::refreshContactStorage Before Calling for deleteGroup");
				ConfigManager.getInstance().refreshContactStorage();
				Logger.debug( "ContactsManager", "SyncIssue::refreshContactStorage After Calling for deleteGroup");

				if (context != null) {
					DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager().acquire();
					if (databaseManager != null) {
						List<ContactGroup> groupList = databaseManager.getGroups();
						// A group holding only the id is used for indexOf, deleteGroup and remove,
						// so the list entry goes only if ContactGroup equality matches on the id
						// alone.
						ContactGroup group = new ContactGroup();
						group.setId(groupId);
						int index = groupList.indexOf(group);
						if (index != -1) {
							groupList.get(index).getDisplayName();
						}
						// Start the transaction
						databaseManager.getTransactionHelper().beginTransaction();

						Logger.debug("ContactsManager","SyncIssue::delete a group from database");
						// Cleaning from database
						databaseManager.deleteGroup(group);
						groupList.remove(group);
						Logger.debug("ContactsManager","SyncIssue::update group in the delete Group method");
						// Updating Group
						syncGroupList(null, groupList, listener,
								databaseManager);
					}
				}

			}
		});

		deleteGroup.start();
	}

	/**
	 * Adds a new group to the list
	 * 
	 * @param groupName
	 *            The name of the new group
	 * @param listener
	 *            Listener for the callbacks from the storage server
	 */
	public void addGroup(final String groupName,
			final ContactStorageListener listener) {
		Logger.debug( "ContactsManager", "Adding Group : " + groupName);
		Thread addGroup = new Thread(new Runnable() {
			@Override
			public void run() {

				if (context != null) {
					DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager().acquire();
					if (databaseManager != null) {
						Logger.debug( "ContactsManager", "SyncIssue::refreshContactStorage Before Calling for add Group");
						ConfigManager.getInstance().refreshContactStorage();
						Logger.debug( "ContactsManager", "SyncIssue::refreshContactStorage After Calling for add Group");
						
						List<ContactGroup> groupList = databaseManager
								.getGroups();
						// Construct a group object and send it to the storage
						// server
						ContactGroup group = new ContactGroup();
						group.setDisplayName(groupName);
						// Position is the current count, so the new group goes last: with groups
						// at 0, 1 and 2 it gets 3.
						group.setPosition(groupList.size());
						group.setId(String.valueOf(AppUtils.generateId()));

						// Start the transaction
						databaseManager.getTransactionHelper().beginTransaction();
						Logger.debug("ContactsManager", "SyncIssue::Adding new group");
						
						databaseManager.insertGroup(group);
						groupList.add(group);
						Logger.debug("ContactsManager", "SyncIssue::Updating the group");
						// Updating Group
						syncGroupList(null, groupList, listener, databaseManager);
					}
				}

			}
		});

		addGroup.start();
	}

	/**
	 * Serializes the whole group list as the new groups element, for example <groups><group q="0"
	 * display_name="Team" id="7"><member id="11"/></group></groups>. Only the display name is
	 * escaped; ids are written as they are.
	 */
	private void syncGroupList(String contactsXML, List<ContactGroup> groupList, ContactStorageListener listener,
			DatabaseManager databaseManager) {
		StringBuilder groupXML = new StringBuilder();
		groupXML.append("<groups>");
		for (ContactGroup group : groupList) {
			groupXML.append("<group q=\"");
			groupXML.append(group.getPosition());
			groupXML.append("\" display_name=\"");
			groupXML.append(AppUtils.escapeXml(group.getDisplayName()));
			groupXML.append("\" id=\"");
			groupXML.append(group.getId());
			groupXML.append("\">");
			// Insert the members of the group
			List<GroupMember> members = group.getMembers();
			if (members != null) {
				for (GroupMember member : members) {
					// XML: <member id="privateId">
					groupXML.append("<member id=\"");
					groupXML.append(member.getPrivateId());
					groupXML.append("\"/>");
				}
			}
			groupXML.append("</group>");
		}
		groupXML.append("</groups>");
		
		Logger.debug( "ContactsManager", "SetContact Storage. Update Group::" + contactsXML);
		// Updating Group
		uploadContactStorage(contactsXML, "groups", groupXML.toString(), listener,
				databaseManager);
	}

	/**
	 * Builds the user's own vCard as Base64 XML. It holds the stored avatar file, the SIP URI,
	 * Base64 CALL and CHAT inside one CONF element, and a PRODID. Returns null without a context
	 * or on any failure.
	 */
	public String buildVCardString() {
		try {
			if (context == null) {
				return null;
			}

			DatabaseManager databaseManager = ((IrisApp) context
					.getApplicationContext()).getDatabaseManager();

			String imageData = null;
			VCardBean vCardBean = databaseManager
					.getVCard(ConfigManager.getInstance()
							.getOwnJid());
			if (vCardBean != null) {

				String filePath = PreferenceStore.getString(
						"VCARD_LOC", null);
				// Reads the file writeAvatar wrote, named by the card's jid.
				File file = new File(filePath, vCardBean.getJid() + ".png");

				if (file.exists()) {
					FileInputStream fileInputStream = new FileInputStream(file);
					byte[] fileBytes = AppUtils.readBytes(fileInputStream);
					imageData = new String(Base64.encode(fileBytes,
							Base64.NO_WRAP));
				}
			}

			StringWriter writer = new StringWriter();
			XmlSerializer xmlSerializer = Xml.newSerializer();

			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", "vCard");
			// Written as a plain attribute; the serializer has no namespace set.
			xmlSerializer.attribute("", "xmlns", "vcard-temp");

			if (imageData != null) {
				xmlSerializer.startTag("", "PHOTO");
				if (vCardBean.getMimeType() != null) {
					xmlSerializer.startTag("", "TYPE")
							.text(vCardBean.getMimeType()).endTag("", "TYPE");
				}
				xmlSerializer.startTag("", "BINVAL").text(imageData)
						.endTag("", "BINVAL");
				xmlSerializer.endTag("", "PHOTO");
			}

			xmlSerializer.startTag("", "CATEGORIES");

			if (vCardBean.getSipURI() != null) {
				xmlSerializer.startTag("", "SIPURI")
						.text(vCardBean.getSipURI()).endTag("", "SIPURI");
			}

			// Conference Call Attribute
			boolean confCall = false;
			// CONF is opened by whichever of CALL or CHAT comes first and closed once after both.
			if (vCardBean.getConfCall() != null) {
				xmlSerializer.startTag("", "CONF");
				confCall = true;
				xmlSerializer
						.startTag("", "CALL")
						.text(new String(Base64.encode(vCardBean
								.getConfCall().getBytes(), Base64.NO_WRAP)))
						.endTag("", "CALL");
			}

			// Chat Attribute
			if (vCardBean.getChat() != null) {
				if (!confCall) {
					xmlSerializer.startTag("", "CONF");
					confCall = true;
				}

				xmlSerializer.startTag("", "CHAT")
						.text(new String(Base64.encode(
								vCardBean.getChat().getBytes(),
								Base64.NO_WRAP))).endTag("", "CHAT");
			}

			if (confCall) {
				xmlSerializer.endTag("", "CONF");
			}

			xmlSerializer.endTag("", "CATEGORIES");

			// Product Id
			String prodId = vCardBean.getProdId();
			if (prodId == null) {
				// Without a stored PRODID, the current date, a space and the app version are used.
				prodId = new Date().toString() + " " + AppUtils.getAppVersion();
			}
			xmlSerializer.startTag("", "PRODID").text(prodId)
					.endTag("", "PRODID");

			xmlSerializer.endTag("", "vCard");
			xmlSerializer.endDocument();
			String vCardXml = writer.toString();

			// The whole document, declaration included, is Base64 encoded without line breaks.
			return new String(Base64.encode(vCardXml.getBytes(), Base64.NO_WRAP));
		} catch (Exception ex) {
			Logger.error("ContactsManager", ex.getMessage(), ex);
		}

		return null;
	}

	/**
	 * Returns the contacts as an XML fragment with no declaration or wrapper, one contact element
	 * per entry, for raw insertion before a closing contacts tag. Null text fields are written as
	 * empty elements. Every contact must have details: a null getDetails() throws
	 * NullPointerException, which the catch does not cover.
	 */
	public String buildContactsXml(List<Contact> contactList) {
		try {
			//SAXParser for XML parsing
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/namespaces", false);
			factory.setFeature(
					"http://xml.org/sax/features/namespace-prefixes", false);
			// Create XmlSerializer to create the new contacts xml, sharing a
			// single writer across all contacts
			String contactId;
			StringWriter writer = new StringWriter();
			XmlSerializer xmlserializer = Xml.newSerializer();
			xmlserializer.setOutput(writer);

			for (Contact contact : contactList) {
				// Create contact tags
				contactId = contact.getPrivateId();
				xmlserializer.startTag("", "contact");
				xmlserializer.attribute("", "id",
						contactId == null ? "" : contactId);
				// Insert display, first and last names
				xmlserializer.startTag("", "display_name").text(
						contact.getDisplayName() == null ? "" : contact.getDisplayName()).endTag(
						"", "display_name");
				xmlserializer.startTag("", "first_name")
						.text(contact.getFirstName() == null ? "" : contact.getFirstName())
						.endTag("", "first_name");
				xmlserializer.startTag("", "last_name")
						.text(contact.getLastName() == null ? "" : contact.getLastName())
						.endTag("", "last_name");
				xmlserializer.startTag("", "hiragana_first_name")
						.text(contact.getDetails().getHiraganaFirstName() == null ? "" : contact.getDetails().getHiraganaFirstName()).endTag("","hiragana_first_name");
				xmlserializer.startTag("", "hiragana_last_name").text(contact.getDetails().getHiraganaLastName() == null ? "" : contact.getDetails().getHiraganaLastName()).endTag("","hiragana_last_name");
				xmlserializer.startTag("", "email").text(
						contact.getEmail() == null ? "" : contact.getEmail()).endTag(
						"", "email");

				// Insert the numbers of the contact
				List<ContactNumber> contactNumbers = contact.getNumbers();
				boolean hasBroadworks = false;
				// Numbers with an empty type name or an empty address are left out.
				for (ContactNumber number : contactNumbers) {
					String type = number.getTypeName();
					if ("bw_userid".equalsIgnoreCase(type)) {
						hasBroadworks = true;
					}

					String address = number.getAddress();
					if (!TextUtils.isEmpty(type)
							&& !TextUtils.isEmpty(address)) {
						xmlserializer.startTag("", "communication")
								.attribute("", "type", type).text(address)
								.endTag("", "communication");
					}

				}

				String jid = contact.getJid();
				// A jid is always written as a jid communication. It is also written as bw_userid
				// when no number supplied one, and parseContact uses either one as the contact id.
				if (jid != null) {
					xmlserializer.startTag("", "communication")
							.attribute("", "type", "jid").text(jid)
							.endTag("", "communication");

					if (!hasBroadworks) {
						xmlserializer.startTag("", "communication")
								.attribute("", "type", "bw_userid").text(jid)
								.endTag("", "communication");
					}
				}

				xmlserializer.endTag("", "contact");
				// Flushed after each contact so the writer holds every finished element.
				xmlserializer.flush();
				writer.flush();
			}

			return writer.toString();
		} catch (ParserConfigurationException | IOException
				| SAXNotRecognizedException | SAXNotSupportedException e) {
			Logger.error("ContactsManager", e.getMessage(), e);
		}

		return null;
	}

	/**
	 * Sets the members of the group and updates the group storage information
	 * on the server.
	 * 
	 * @param groupId
	 *            The id of the group that is being updated
	 * @param memberContactList
	 *            The contacts designating the members of the group
	 * @param listener
	 *            Listener for the callbacks from the storage server
	 */
	public synchronized void syncGroupMembers(final String groupId,
			final Collection<Contact> memberContactList, final ContactStorageListener listener) {
		// The method lock only covers starting the thread; the work runs on the new thread without
		// it.
		Thread syncGroup = new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.debug( "ContactsManager","SyncIssue::refreshContactStorage Before Calling");
				ConfigManager.getInstance().refreshContactStorage();
				Logger.debug( "ContactsManager","SyncIssue::refreshContactStorage After Calling");

				if (context != null) {
					DatabaseManager dbHelper = ((IrisApp) context.getApplicationContext()).getDatabaseManager().acquire();
					// Existing members are deleted and rewritten inside a transaction that
					// uploadContactStorage marks successful only when the server accepts the
					// upload.
					dbHelper.getTransactionHelper().beginTransaction();
					Logger.debug("ContactsManager","SyncIssue::delete all contacts from group groupdId:"+ groupId);
					// Delete all the contacts in the group
					dbHelper.deleteGroupMembers(groupId);

					List<GroupMember> groupMemberList = new ArrayList<GroupMember>();
					List<Contact> contactList = new ArrayList<Contact>();

					for (Contact memberContact : memberContactList) {
						// Identify which contact this is using
						// jid or contact id
						Contact contact = null;
						// Matched by jid first, then by contact id.
						if (!TextUtils.isEmpty(memberContact.getJid())) {
							contact = dbHelper
									.getContact(memberContact
											.getJid());
						} else if (!TextUtils.isEmpty(memberContact.getContactId())) {
							contact = dbHelper
									.getContact(memberContact.getContactId());
						}

						// If contact doesn't exist, add it so we know the
						// contact id value
						if (contact == null) {
							// Unknown contacts are saved as given and their XML is uploaded too,
							// so the member id refers to a contact present in storage.
							contact = memberContact;
							// Insert the contact if it doesn't exist
							Logger.debug("ContactsManager","SyncIssue::inserting or update contact "+ memberContact.getContactId());
							dbHelper.saveContact(memberContact);
							contactList.add(memberContact);

							ConfigManager.getInstance().requestVCard(memberContact.getJid());
						}

						GroupMember groupMember = new GroupMember();
						groupMember.setGroupId(groupId);
						groupMember.setPrivateId(contact.getPrivateId());

						Logger.debug("ContactsManager","SyncIssue::groupId "+ groupId);
						Logger.debug("ContactsManager","SyncIssue::PrivateId "+ contact.getPrivateId());
						groupMemberList.add(groupMember);
					}

					// Build XML for the contacts that were not saved yet
					String contactsXml = buildContactsXml(contactList);

					// Insert group members
					Logger.debug("ContactsManager","SyncIssue::insert group members");
					dbHelper.insertGroupMembers(groupMemberList);

					ContactGroup groupTemp = new ContactGroup();
					groupTemp.setId(groupId);

					List<ContactGroup> groupList = dbHelper
							.getGroups();
					int index = groupList.indexOf(groupTemp);
					if (index != -1) {
						groupList.get(index).getDisplayName();
					}

					Logger.debug("ContactsManager","SyncIssue::update Group with the grouplist after inserting the new one");
					// Updating Group
					syncGroupList(contactsXml,
							groupList, listener, dbHelper);

				}
			}
		});

		syncGroup.start();
	}

	/**
	 * Rewrites the stored contact storage and uploads it. The whole element named by tag, matched
	 * case-insensitively, is dropped and data written raw in its place, so data must carry its own
	 * opening and closing tags. If no such element exists, data goes in before the closing
	 * addressbook tag. contactsXML, when not null, goes in before the closing contacts tag. The
	 * caller must have begun a transaction on databaseManager. It is marked successful only when
	 * the server accepts, then ended, and the manager is released.
	 */
	public void uploadContactStorage(final String contactsXML,
			final String tag, final String data, final ContactStorageListener listener,
			final DatabaseManager databaseManager) {
		Logger.debug( "ContactsManager", "SyncIssue::loading Contact Storage XML ");
		byte[] xmlStorageData = AppUtils.loadContactStorage();
		// The catch below reads this constant, so a parse failure always reports 300. The handler
		// uses its own field.
		final boolean success = false;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();

			factory.setFeature("http://xml.org/sax/features/namespaces", false);
			factory.setFeature(
					"http://xml.org/sax/features/namespace-prefixes", false);

			SAXParser saxParser = factory.newSAXParser();
			final StringWriter writer = new StringWriter();
			final XmlSerializer xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput(writer);

			DefaultHandler handler = new DefaultHandler2() {

				public String timestamp;
				boolean inTag;
				boolean tagFound = false;
				boolean success = false;
				boolean answered = false;

				// ===========================================================
				// Methods from SAX ContentHandler
				// ===========================================================

				@Override
				public void startDocument() {
					Logger.debug( "ContactsManager", "SyncIssue::startDocument started");
					try {
						xmlSerializer.startDocument("UTF-8", true);
					} catch (Exception ex) {
						Logger.error("ContactsManager", ex.getMessage(), ex);
					}
					Logger.debug( "ContactsManager", "SyncIssue::startDocument ended");

				}

				@Override
				public void startElement(String uri, String localName,String qName, Attributes attributes) {
					try {
						// Inside the replaced element nothing is copied, nested elements included.
						if (!inTag) {
							if (tag.equalsIgnoreCase(qName)) {
								tagFound = true;
								inTag = true;
							} else {
								// Set timestamp if it is addressbook tag.
								if (qName.equalsIgnoreCase("addressbook")) {
									// Taken from the addressbook tag, then replaced below by the
									// new value when the attribute exists.
									timestamp = attributes.getValue("timestamp");
								}
								// Write the starting tag, deal with parameters
								// separately
								xmlSerializer.startTag("", qName);
								for (int i = 0; i < attributes.getLength(); i++) {
									// Check the attribute name and value
									String attrName = attributes.getQName(i);
									String attrValue = attributes.getValue(i);
									// Any timestamp attribute is rewritten as the formatted date,
									// a space and the app version.
									if ("timestamp".equalsIgnoreCase(attrName)) {
										attrValue = DateFormatter.getFormattedDate()+ " " + AppUtils.getAppVersion();
										timestamp = attrValue;
									}
									xmlSerializer.attribute("", attrName,attrValue);
								}
							}
						}

					} catch (Exception ex) {
						Logger.error("ContactsManager",ex.getMessage(), ex);
					}

				}

				@Override
				public void characters(char[] ch, int start, int length) {
					try {
						if (!inTag) {
							xmlSerializer.text(new String(ch, start, length));
						}
					} catch (Exception ex) {
						Logger.error("ContactsManager", ex.getMessage(), ex);
					}
				}

				@Override
				public void endElement(String uri, String localName,String qName) {
					try {
						// Check if the element may need custom handling
						if (contactsXML != null
								&& "contacts".equalsIgnoreCase(qName)) {
							// Flushing first keeps the serializer's buffered output ahead of the
							// raw text written to the writer.
							xmlSerializer.flush();
							writer.write(contactsXML);
							xmlSerializer.endTag("", qName);
						} else if (tag.equalsIgnoreCase(qName)) {
							xmlSerializer.flush();
							// No end tag is written, because the original start tag was never
							// written either.
							writer.write(data);
							// Reset the flag once we are done with this group
							// or favorite
							inTag = false;
						} else if (!tagFound
								&& "addressbook".equalsIgnoreCase(qName)) {
							xmlSerializer.flush();
							writer.write(data);
							xmlSerializer.endTag("", qName);
						} else if (!inTag) {
							xmlSerializer.endTag("", qName);
						}
					} catch (Exception ex) {
						Logger.error("ContactsManager", ex.getMessage(), ex);
					}
				}

				@Override
				public void endDocument() {
					Logger.debug( "ContactsManager", "SyncIssue::endDocument started");
					try {
						xmlSerializer.endDocument();
						xmlSerializer.flush();
						String csXml = writer.toString();
						// The local copy is overwritten before the server answers, so it holds the
						// new XML even when the upload is rejected.
						Logger.debug( "ContactsManager", "SyncIssue::SaveContactStorage started");
						// Storing the new content in the cache
						AppUtils.saveContactStorage(csXml.getBytes());
						Logger.debug( "ContactsManager", "SyncIssue::SaveContactStorage Ended");
						// Send request to storage server to update contact
						// storage information
						ConfigManager
								.getInstance()
								.setContactStorage(timestamp, csXml,
										new Callback<UMSResponse>() {
											@Override
											public void onResponse(
													Call<UMSResponse> call,
													Response<UMSResponse> response) {
												UMSResponse respBody = response
														.body();
												if (respBody != null
														&& !respBody
																.isErrorResponse()) {
													success = true;
													Logger.debug( "ContactsManager","SyncIssue::Fetching the VCard data");
													ConfigManager.getInstance().fetchVCards();
													Logger.debug("ContactsManager","Successfully set Contact Storage");
												} else {
													Logger.debug("ContactsManager","Error setting Contact Storage : "+ response.code() + "::"+ response.message());
													SystemNotification bean = new SystemNotification(
													1007,
													String.format(
													context.getResources().getString(R.string.cs_retrieval_failed),
													response.message()),System.currentTimeMillis());
													NotificationCounter.getInstance().addNotification(bean);

												}

												// Notify the waiting thread that
												// we are done
												synchronized (syncLock) {
													answered = true;
													Logger.debug( "ContactsManager","SyncIssue::Calling Notify for the wait on Databasemanager");
													syncLock.notifyAll();
												}
											}

											@Override
											public void onFailure(
													Call<UMSResponse> call,
													Throwable t) {
												Logger.error("ContactsManager",t.getMessage(), t);
												SystemNotification bean = new SystemNotification(
														1007,String.format(context.getResources().getString(R.string.cs_retrieval_failed),
																t.getMessage()),System.currentTimeMillis());
												NotificationCounter.getInstance().addNotification(bean);
												// Notify the waiting thread that we are done
												synchronized (syncLock) {
													answered = true;
													Logger.debug( "ContactsManager","SyncIssue::Calling Notify for the wait on Databasemanager");
													syncLock.notifyAll();
												}
											}
										});

						synchronized (syncLock) {
							Logger.debug( "ContactsManager","SyncIssue::Wait()");
							// Waits until the server callback has answered; success is read only
							// after that.
							while (!answered) {
								syncLock.wait();
							}
						}

						// Able to update the contact storage
						if (success) {
							Logger.debug( "ContactsManager","SyncIssue::setTransactionSuccessful");
							// Marked successful only when the server accepted the upload.
							// endTransaction below closes the transaction either way.
							databaseManager.getTransactionHelper().setTransactionSuccessful();
						}
						// End transaction
						Logger.debug( "ContactsManager","SyncIssue::endTransaction");
						databaseManager.getTransactionHelper().endTransaction();
						databaseManager.release();
						listener.onResult(success ? 200 : 300);
					} catch (Exception ex) {
						Logger.error("ContactsManager", ex.getMessage(), ex);
					}
					Logger.debug( "ContactsManager", "SyncIssue::endDocument ended");
				}
			};

			Reader inputStringReader = new InputStreamReader(new ByteArrayInputStream(xmlStorageData), "UTF-8");
			InputSource is = new InputSource(inputStringReader);
			is.setEncoding("UTF-8");
			saxParser.parse(is, handler);
		} catch (Exception ex) {

			// A parse failure ends the transaction without marking it successful and releases the
			// manager; a missing local copy ends up here as well.
			databaseManager.getTransactionHelper().endTransaction();
			databaseManager.release();
			Logger.debug( "ContactsManager", "SyncIssue::endTransaction in exception");

			listener.onResult(success ? 200 : 300);
			if (xmlStorageData != null) {
				Logger.debug( "ContactsManager", "Unable to parse Contact Storage XML : "+ new String(xmlStorageData));
			}
			Logger.error("ContactsManager", ex.getMessage(),ex);
		}
	}

	/**
	 * Gets all the groups that a specific contact is a member of
	 * 
	 * @param privateId
	 *            The private id of the contact
	 * @return the groups of the contact, or null
	 */
	public List<ContactGroup> getGroupsForPrivateId(String privateId) {
		List<ContactGroup> groups = null;
		if (context == null) {
			return groups;
		}

		DatabaseManager databaseManager = ((IrisApp) context
				.getApplicationContext()).getDatabaseManager();
		if (databaseManager != null) {
			groups = databaseManager.getGroupsForContact(privateId);
		}
		return groups;
	}

	/***
	 * Get the contactList based on jids list
	 * 
	 * @param jidList
	 * @return contactList
	 */

	public List<Contact> getContactsByJids(List<String> jidList) {

		List<Contact> contactList = null;
		if (context == null) {
			return contactList;
		}

		DatabaseManager databaseManager = ((IrisApp) context
				.getApplicationContext()).getDatabaseManager();
		if (databaseManager != null) {
			contactList = databaseManager.getContactsByJids(jidList);
		}
		return contactList;

	}

	/***
	 * This method is to get the ContactNumber Object based on the Type The type
	 * may be WorkPhoneNumber or mobile phone number and so on
	 * 
	 * @param contact
	 * @param type
	 * @return the first number of that type, or null
	 */

	public ContactNumber getNumberByType(Contact contact, int type) {
		// The contact must be non-null. The first number of the type is returned.
		List<ContactNumber> contactNumbers = contact.getNumbers();
		if (contactNumbers != null) {

			for (ContactNumber number : contactNumbers) {
				if (number.getType() == type) {
					return number;
				}
			}
		}
		return null;
	}

	public String formatAddress(ContactInfo contactInfo) {
		if (contactInfo == null) {
			return "";
		} else {
			// Comma-separated in the order street, street2, city, state, country, postal code.
			// Street "1 Main St", city "Springfield" and postal code "12345" give "1 Main St,
			// Springfield, 12345".
			StringBuffer addressBuffer = new StringBuffer();
			// Appends street
			if (!TextUtils.isEmpty(contactInfo.getStreet())) {
				addressBuffer.append(contactInfo.getStreet());
			}
			// Append Street2
			if (!TextUtils.isEmpty(contactInfo.getStreet2())) {
				addressBuffer.append(", ").append(contactInfo.getStreet2());
			}
			// Append City
			if (!TextUtils.isEmpty(contactInfo.getCity())) {
				addressBuffer.append(", ").append(contactInfo.getCity());
			}
			// Append State
			if (!TextUtils.isEmpty(contactInfo.getState())) {
				addressBuffer.append(", ").append(contactInfo.getState());
			}
			// Append country
			if (!TextUtils.isEmpty(contactInfo.getCountry())) {
				addressBuffer.append(", ").append(contactInfo.getCountry());
			}
			// Append Postal code
			if (!TextUtils.isEmpty(contactInfo.getPostalCode())) {
				addressBuffer.append(", ").append(contactInfo.getPostalCode());
			}

			return addressBuffer.toString();
		}
	}

	public String formatContactAddress(Contact contact) {

		if (contact == null || contact.getAddress() == null) {
			return "";
		} else {
			// Multi-line: street, street2 and city each on their own line, then state and postal
			// code after the city separated by spaces, then country on the last line. Street "1
			// Main St", city "Springfield", state "IL", postal code "62701" and country "USA" give
			// "1 Main St\nSpringfield IL 62701\nUSA".
			StringBuffer addressBuffer = new StringBuffer();
			ContactAddress contactAddress = contact.getAddress();
			// Appends street
			if (!TextUtils.isEmpty(contactAddress.getStreet())) {
				addressBuffer.append(contactAddress.getStreet());
			}

			// Append Street2
			if (!TextUtils.isEmpty(contactAddress.getStreet2())) {
				if (addressBuffer.length() > 0) {
					addressBuffer = addressBuffer.append("\n").append(
							contactAddress.getStreet2());
				} else {
					addressBuffer = addressBuffer.append(contactAddress.getStreet2());
				}
			}

			// Append City
			if (!TextUtils.isEmpty(contactAddress.getCity())) {
				if (addressBuffer.length() > 0) {
					addressBuffer = addressBuffer.append("\n").append(
							contactAddress.getCity());
				} else {
					addressBuffer = addressBuffer.append(contactAddress.getCity());
				}
			}

			// Append State
			if (!TextUtils.isEmpty(contactAddress.getState())) {
				if (addressBuffer.length() > 0) {
					addressBuffer = addressBuffer.append(" ").append(
							contactAddress.getState());
				} else {
					addressBuffer = addressBuffer.append(contactAddress.getState());
				}
			}

			// Append Postal code
			if (!TextUtils.isEmpty(contactAddress.getPostalCode())) {
				if (addressBuffer.length() > 0) {
					addressBuffer = addressBuffer.append(" ").append(
							contactAddress.getPostalCode());
				} else {
					addressBuffer = addressBuffer.append(contactAddress.getPostalCode());
				}
			}

			// Append country
			if (!TextUtils.isEmpty(contactAddress.getCountry())) {
				if (addressBuffer.length() > 0) {
					addressBuffer = addressBuffer.append("\n").append(
							contactAddress.getCountry());
				} else {
					addressBuffer = addressBuffer.append(contactAddress.getCountry());
				}
			}

			return addressBuffer.toString();
		}
	}

	/**
	 * Posted on the main handler by startSearch. Its run only starts a worker thread, so once it
	 * has run the search can no longer be removed.
	 */
	public class ContactSearchTask implements Runnable {

		private String query;
		private ContactSearchListener listener;
		private Context context;
		private boolean dbQuery;
		private int startIndex;

		/**
		 * Constructor for the private inner task
		 * 
		 * @param query
		 * @param listener
		 */
		ContactSearchTask(Context context, String query,
				ContactSearchListener listener,
				boolean dbQuery, int startIndex) {
			this.context = context;
			this.query = query;
			this.listener = listener;
			this.dbQuery = dbQuery;
			this.startIndex = startIndex;
		}

		@Override
		public void run() {
			Thread searchThread = new Thread("searchDirectory") {
				@Override
				public void run() {
					// Local results, when requested, are reported before the directory search
					// starts. Offline, an empty directory result and completion are reported
					// instead.
					List<Contact> contacts = null;
					ArrayList<ContactInfo> contactsInfo = null;

					// Check if the query should be done using the local
					// database
					if (dbQuery) {
						// Get the contacts information from the database
						// using the
						// provided search query so we have a base
						// starting point
						DatabaseManager databaseManager = ((IrisApp) context
								.getApplicationContext()).getDatabaseManager();
						if (databaseManager != null) {
							contacts = databaseManager.searchContacts(query);

							// Convert Contact objects to ContactInfo
							// objects
							contactsInfo = getInstance().toContactInfoList(
									contacts);

							listener.onLocalResults(contactsInfo, query);
						}
					}

					// Determine if they appear to be online
					if (ConnectionManager.getInstance().isConnected(context)) {
						// Use the directory to get latest search results
						getInstance()
								.searchDirectory(query, listener, startIndex);
					} else {
						if (listener != null) {
							listener.onDirectoryResults(
									new ArrayList<ContactInfo>(),
									query, DirectoryType.ENTERPRISE, 0);
							listener.onSearchComplete(
									new ArrayList<ContactInfo>(),
									query);
						}
					}
				}
			};
			searchThread.start();
		}
	}
	
	public ContactInfo resolveContactInfo(
			ContactInfo info) {

		// Acts only when the imp id equals the user id (case-insensitive); otherwise the info is
		// returned as given.
		if (info == null || TextUtils.isEmpty(info.getImpId())
				|| !info.getImpId().equalsIgnoreCase(info.getUserId())) {
			return info;
		} else if (context == null) {
			return info;
		}

		ContactInfo owninfo = ContactsManager
				.getInstance().getOwnContactInfo();

		// For the logged-in user the own info is returned. Otherwise a stored contact with a user
		// id supplies the info, with that user id as imp id.
		if (owninfo != null && !TextUtils.isEmpty(owninfo.getImpId())
				&& owninfo.getImpId().equalsIgnoreCase(info.getImpId())) {
			info = owninfo;
		} else {
			DatabaseManager databaseManager = ((IrisApp) context
					.getApplicationContext()).getDatabaseManager();
			if (databaseManager == null) {
				return info;
			}

			Contact dbContact = databaseManager.getContact(info.getImpId());
			if (dbContact != null) {
				if (!TextUtils.isEmpty(dbContact.getUserId())) {
					owninfo = ContactsManager.getInstance()
							.toContactInfo(dbContact);
					owninfo.setImpId(dbContact.getUserId());
					info = owninfo;
				}
			}
		}

		return info;
	}
	
	
	public void updateProfileContact(){
		Thread thread = new Thread(){
			@Override
			public void run(){
				try{
					// Prefers the imp id and falls back to the user id. The id used is written
					// into the cloned profile info.
					String jid = UserProfileManager.getInstance().getUserProfile().getImpId();				
					ContactInfo info = null;
					if(!TextUtils.isEmpty(jid)){
						info = UserProfileManager.getInstance().getContactInfoByImpId(jid);
						
					}else{
						jid = UserProfileManager.getInstance().getUserProfile().getUserId();				
						info = UserProfileManager.getInstance().getContactInfoByUserId(jid);					
					}
					
					if(info!=null){
						setOwnContactInfo(info);	
						profileContactInfo = info.clone();
						profileContactInfo.setImpId(jid);
					}
					
					
					Contact contact = toContact(profileContactInfo);					
					// Cached under the user id and also saved to the database.
					cacheContact(contact,profileContactInfo.getUserId());
					saveContactToDb(contact);
				}catch(Exception ex){
					Logger.error("ContactsManager",ex.getMessage(), ex);
				}
			}
		}; 
			
			thread.start();
	}
	
	public Contact createContactForId(String contactId) {
		Contact contact = null;
		// A phone number becomes a contact with that number as its mobile number (type 8).
		// Anything else is taken as a jid and also fills the names and display name.
		if (AppUtils.isPhoneNumber(contactId)) {
			contact = new Contact();
			contact.setContactId(contactId);
			contact.setNumber(contactId);

			ArrayList<ContactNumber> numbersList = new ArrayList<ContactNumber>();
			ContactNumber contactNumber = new ContactNumber();
			contactNumber.setContactId(contactId);
			contactNumber.setType(8);
			contactNumber.setAddress(contactId);
			numbersList.add(contactNumber);
			contact.setNumbers(numbersList);

		} else {
			contact = new Contact();
			contact.setContactId(contactId);
			contact.setDisplayName(contactId);
			contact.setFirstName(contactId);
			contact.setLastName(contactId);
			contact.setJid(contactId);

			ContactAddress address = new ContactAddress();
			address.setContactId(contactId);

			contact.setAddress(address);

			ContactDetails contactDetail = new ContactDetails();
			contactDetail.setContactId(contactId);

			contact.setDetails(contactDetail);
			
			ArrayList<ContactNumber> numbersList = new ArrayList<ContactNumber>();
			ContactNumber contactNumber = new ContactNumber();
			contactNumber.setContactId(contactId);
			contactNumber.setType(1);
			contactNumber.setLabel("0000");
			numbersList.add(contactNumber);
			contact.setNumbers(numbersList);
		}
		return contact;
	}

}
