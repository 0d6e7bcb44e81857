/*
 * Client for the UMS server over Retrofit. It covers contact storage, vCards, directory search,
 * presence and location, message history, the sign-in configuration and branding. Every request
 * goes through service(), which builds the Retrofit service from the ums.base.url property and
 * sets the signed-in user's jid as the X-User header, so the user profile should be loaded before
 * any request. refreshContactStorage, onSignedIn, fetchDynamicBranding and the thread in refresh
 * block with execute; the other methods enqueue and answer through callbacks. Results go to
 * ContactsManager, DatabaseManager, SessionStore and CallingModuleManager. The singleton also
 * keeps the last configuration details and the registered device.
 */
package org.belrito.iris.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.core.IhsDevice;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.directory.ContactInfo;
import com.belrito.android.xsilibrary.directory.DirectorySearchListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belrito.tconnect.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calling.CallingModuleManager;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.PresenceManager;
import org.belrito.iris.contacts.UserProfileManager;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceStore;
import org.belrito.iris.util.SessionStore;
import org.simpleframework.xml.core.Persister;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Subscriber;

/**
 * The UMS client: the user's contact storage, vCards and the directory, over HTTP with Retrofit.
 * The server's base URL is the system property ums.base.url (for example http://127.0.0.1:8080/).
 * Asynchronous calls answer through Retrofit's callback executor, the main thread on Android.
 */
public class ConfigManager {

    private static final String TAG = "ConfigManager";
    /**
     * One shared Gson both converts the JSON trees of vCards into beans and builds the message
     * bodies.
     */
    private static final Gson GSON = new Gson();
    /**
     * Content type of the contact storage upload, which is sent as raw XML rather than through the
     * Gson converter.
     */
    private static final MediaType XML = MediaType.get("application/xml; charset=utf-8");

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls get the same
     * instance.
     */
    private static ConfigManager instance;

    /**
     * The URL the current service was built for. service() compares it with the property to decide
     * whether to rebuild.
     */
    private String baseUrl;
    private UmsService service;

    private ConfigManager() {
    }

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * The signed-in user's jid, which UMS knows the user by: the IM id of the XSI profile.
     */
    public String getOwnJid() {
        UserProfileData profile = UserProfileManager.getInstance().getUserProfile();
        // Null when no profile has been loaded yet.
        return profile == null ? null : profile.getImpId();
    }

    /** The contact storage of a user who has none on UMS yet. */
    private static final String EMPTY_CONTACT_STORAGE = "<addressbook timestamp=\"\"><contacts></contacts></addressbook>";

    /**
     * Fetches the user's contact storage, keeps it as the local copy and saves it to the database
     * (ContactsManager parses and saves it). A user who has none yet (404) starts with an empty one,
     * which the first change creates on UMS. Blocks until UMS has answered, so it runs on worker
     * threads.
     */
    public void refreshContactStorage() {
        try {
            Response<ResponseBody> response = service().getContactStorage().execute();
            // There are three outcomes. A success gives its body, a 404 gives the empty storage,
            // and anything else gives null, which is only logged. For example, a 500 leaves the
            // local contacts untouched.
            String storage = response.isSuccessful() && response.body() != null ? response.body().string()
                    : response.code() == 404 ? EMPTY_CONTACT_STORAGE : null;
            if (storage != null) {
                ContactsManager contacts = ContactsManager.getInstance();
                // The XML is parsed into the manager's model first, and only that parsed form is
                // saved.
                contacts.saveContactStorage(contacts.parseContactStorage(storage));
            } else {
                Logger.warn(TAG, "No contact storage: " + response.code() + " " + response.message());
            }
        } catch (Exception e) {
            // Network errors, body reading and parsing failures all end here and are only logged;
            // the local copy stays.
            Logger.error(TAG, "Contact storage not fetched", e);
        }
    }

    /**
     * Uploads the contact storage XML; the callback gets UMS's answer later.
     */
    public void setContactStorage(String timestamp, String csXml, Callback<UMSResponse> callback) {
        // The timestamp goes as a query parameter and the XML string as the body. The call does
        // not block; the answer comes through the callback.
        service().setContactStorage(timestamp, RequestBody.create(XML, csXml)).enqueue(callback);
    }

    /**
     * Searches the UMS directory from the 1-based index and reports the page to
     * listener.onSearchCompleted, or null when the search failed.
     */
    public void searchDirectory(int index, final String query, String sort,
            final DirectorySearchListener listener, boolean isNewSearch) {
        service().searchDirectory(index, query, sort, isNewSearch).enqueue(
                new Callback<UmsService.DirectoryPage>() {
                    @Override
                    public void onResponse(Call<UmsService.DirectoryPage> call,
                            Response<UmsService.DirectoryPage> response) {
                        // results stays null when there is no body, as on an error status, so the
                        // listener sees the same null as on a network failure.
                        ArrayList<ContactInfo> results = null;
                        if (response.body() != null) {
                            results = new ArrayList<>();
                            for (UmsService.DirectoryEntry entry : response.body().entries) {
                                ContactInfo info = new ContactInfo();
                                info.setFirstName(entry.firstName);
                                info.setLastName(entry.lastName);
                                info.setImpId(entry.jid);
                                info.setEmail(entry.email);
                                info.setWorkPhone(entry.workPhone);
                                results.add(info);
                            }
                        }
                        // The query is handed back with the results, whether they are null or a
                        // list.
                        listener.onSearchCompleted(results, query);
                    }

                    @Override
                    public void onFailure(Call<UmsService.DirectoryPage> call, Throwable t) {
                        Logger.error(TAG, "Directory search failed", t);
                        listener.onSearchCompleted(null, query);
                    }
                });
    }

    /**
     * Asks UMS to reload its directory.
     */
    public void refreshDirectory() {
        service().refreshDirectory().enqueue(logAnswer("Directory refresh"));
    }

    /** A callback that only logs UMS's answer to the request. */
    private static Callback<UMSResponse> logAnswer(final String request) {
        // Both outcomes are only logged. A non-2xx status still arrives in onResponse with its
        // code.
        return new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                Logger.debug(TAG, request + ": " + response.code());
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                Logger.error(TAG, request + " failed", t);
            }
        };
    }

    /**
     * Fetches the vCard of one jid; nothing is asked for an empty jid.
     */
    public void requestVCard(String jid) {
        // A null or empty jid returns before any request is made.
        if (TextUtils.isEmpty(jid)) {
            return;
        }
        service().getVCard(jid).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Logger.debug(TAG, "vCard " + jid + ": " + response.code());
                if (response.body() != null) {
                    // The single card is wrapped in a one-element list so that it takes the same
                    // storing path as the bulk fetch.
                    initializeVCards(Collections.singletonList(GSON.fromJson(response.body(), VCardBean.class)));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Logger.error(TAG, "vCard not fetched", t);
            }
        });
    }

    /**
     * Fetches a picture that is not here yet: a vCard avatar, known by its jid (no scheme), comes with
     * the jid's vCard; a photo on the device (a content: URI) is not UMS's to send.
     */
    public void requestImage(String imageUri) {
        // Only a string with no scheme, such as a bare jid with no colon, leads to a vCard
        // request. A content: or other URI with a scheme is ignored.
        if (Uri.parse(imageUri).getScheme() == null) {
            requestVCard(imageUri);
        }
    }

    /**
     * Fetches the vCards of the jids in the user's contact storage.
     */
    public void fetchVCards() {
        service().getVCards().enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                Logger.debug(TAG, "vCards: " + (response.body() == null ? 0 : response.body().size()));
                if (response.body() != null) {
                    // The JSON array is converted to an array of beans and viewed as a list.
                    initializeVCards(Arrays.asList(GSON.fromJson(response.body(), VCardBean[].class)));
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Logger.error(TAG, "vCards not fetched", t);
            }
        });
    }

    /** Stores the cards and their avatars off the main thread. */
    private static void initializeVCards(final List<VCardBean> cards) {
        // Each call starts its own thread, so the main-thread callback returns at once.
        new Thread(() -> ContactsManager.getInstance().initializeVCards(cards, true)).start();
    }

    /** The two presence requests: the older one and V3, which also keeps the expiry time. */
    public enum PresenceRequestType {
        /**
         * The path is put in place of {path} in UmsService.setPresence, relative to the base URL.
         */
        SuperPresence("presence"),
        SuperPresenceV3("presence/v3");

        private final String path;

        PresenceRequestType(String path) {
            this.path = path;
        }
    }

    /**
     * What a delete request removes, with its path relative to the base URL. The two presence
     * paths are the same as those in PresenceRequestType.
     */
    public enum DeleteRequestType {
        DeleteLocation("location"),
        DeleteFreeText("freetext"),
        DeletePresence("presence"),
        DeletePresenceV3("presence/v3");

        private final String path;

        DeleteRequestType(String path) {
            this.path = path;
        }
    }

    /** Fetches the presence of each jid; UMS answers every jid, without a show value when none is set. */
    public void fetchPresences(List<String> jids, Callback<PresenceInfoResponse> callback) {
        service().fetchPresences(jids).enqueue(callback);
    }

    /** Fetches the user's own presence. */
    public void fetchUserPresence(Callback<PresenceInfoResponse> callback) {
        // Asks only for the user's own jid, as a one-element list, so the answer has the same form
        // as for contacts.
        fetchPresences(Collections.singletonList(getOwnJid()), callback);
    }

    /** Sets the user's presence (show, priority and, with V3, expiry time). */
    public void sendPresenceRequest(PresenceRequestType type, PresenceBean presence, Callback<UMSResponse> callback) {
        // The path is inserted unencoded, so the slash in presence/v3 stays a path separator.
        service().setPresence(type.path, presence).enqueue(callback);
    }

    public void sendDeleteRequest(DeleteRequestType type, Callback<UMSResponse> callback) {
        // Sends DELETE to the type's path, with the same unencoded path handling as setPresence.
        service().delete(type.path).enqueue(callback);
    }

    /** Sets the user's location; without a callback the answer is only logged. */
    public void setLocation(PresenceBean.PresenceLocation location, Callback<UMSResponse> callback) {
        // A null callback is replaced by one that only logs the answer.
        service().setLocation(location).enqueue(callback != null ? callback : logAnswer("Location"));
    }

    public void sendLocationRequest(LocationTextRequest request, Callback<UMSResponse> callback) {
        // Uses the same location endpoint as setLocation, but with a LocationTextRequest body.
        service().setLocationText(request).enqueue(callback);
    }

    /** Sets the user's free-text status. */
    public void sendFreeText(String text, Callback<UMSResponse> callback) {
        // Builds the {"text": ...} body by hand instead of using a bean.
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        service().setFreeText(body).enqueue(callback);
    }

    /**
     * The Retrofit service for the current ums.base.url, made again when the setting changes.
     */
    private synchronized UmsService service() {
        // Read again on every call, so a changed property takes effect at the next request.
        String url = System.getProperty("ums.base.url");
        // Rebuilds when there is no service yet or the URL differs from the one it was built for;
        // otherwise the service is reused.
        if (service == null || !url.equals(baseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .header("X-User", getOwnJid()).build()))
                    .build();
            service = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(UmsService.class);
            baseUrl = url;
        }
        return service;
    }

    // Calling: the client configuration of the session

    private ConfigDetailsBean configDetails;

    /** The configuration as last read, or null before one is read. */
    public ConfigDetailsBean getConfigDetails() {
        return configDetails;
    }

    public void setConfigDetails(ConfigDetailsBean configDetails) {
        this.configDetails = configDetails;
    }

    // Sign-in: the configuration, the branding and the UCaaS device

    private IhsDevice ihsDevice;

    /** The configuration XML of the stored session, or null. */
    public String getStoredConfig() {
        return SessionStore.loadConfigXml();
    }

    /**
     * After a sign-in: stores the session's credentials, which the calling module builds its XSI
     * session from, reads the user's configuration from UMS (else keeps the stored one), stores the
     * session with it and sets up calling with it. Blocks, so it runs on the sign-in thread.
     */
    public void onSignedIn() {
        XsiCredentials credentials = UserProfileManager.getInstance().getCredentials();
        // Stored under uServerAdd and uAction; the password goes through putPassword.
        PreferenceStore.putString("uServerAdd", credentials.getServer());
        PreferenceStore.putString("uAction", credentials.getActionsPath());
        PreferenceStore.putPassword(credentials.getPassword());
        // The stored configuration is the fallback. Only a successful answer with a body replaces
        // it.
        String configXml = getStoredConfig();
        try {
            Response<ResponseBody> response = service().getConfig().execute();
            if (response.isSuccessful() && response.body() != null) {
                configXml = response.body().string();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Configuration not read, the stored one is used", e);
        }
        // When neither source gave a configuration, the method stops: no session is stored and
        // calling is not set up.
        if (TextUtils.isEmpty(configXml)) {
            return;
        }
        // The session is stored before parsing, so a configuration that fails to parse is still
        // kept and still given to calling below.
        SessionStore.storeSession(UserProfileManager.getInstance().getCallSettingsData(), configXml);
        try {
            // The last argument false makes Simple XML read non-strictly, so elements and
            // attributes that ConfigDetailsBean does not declare are skipped.
            setConfigDetails(new Persister().read(ConfigDetailsBean.class, configXml, false));
        } catch (Exception e) {
            Logger.error(TAG, "Configuration not readable", e);
        }
        // the personal-assistant presence, when the configuration offers it, is known only now
        PresenceManager.getInstance().refreshLocationList(false);
        // The calling module gets the raw XML, not the parsed bean.
        CallingModuleManager.getInstance().setConfig(configXml);
    }

    /** Fetches the reseller branding of the user for the subscriber; null when there is none. */
    public void fetchDynamicBranding(String user, final Subscriber<DynamicBrandingResponse> subscriber, boolean refresh) {
        try {
            // Runs synchronously on the caller's thread. A non-2xx status gives a null body, which
            // goes to onNext rather than onError.
            Response<DynamicBrandingResponse> response = service().getBranding(user).execute();
            subscriber.onNext(response.body());
            subscriber.onCompleted();
        } catch (Exception e) {
            // Only exceptions thrown during the request or while converting its answer reach
            // onError.
            subscriber.onError(e);
        }
    }

    /** The UCaaS access token: this deployment has no UCaaS server, so there is none to fetch. */
    public void fetchAccessToken() {
        Logger.debug(TAG, "No UCaaS server, no access token");
    }

    /** Registers the device with the UCaaS server; without a server or device nothing is registered. */
    public void registerDevice(IhsDevice device, String ucaasUrl, boolean stored) {
        // A null or empty UCaaS URL clears any registered device.
        ihsDevice = TextUtils.isEmpty(ucaasUrl) ? null : device;
    }

    /** Starts the home service of the registered device, when there is one. */
    public void startIhs() {
        if (ihsDevice == null) {
            Logger.debug(TAG, "No registered device, no home service");
        }
    }

    // Conversations screen: the user's message history on UMS

    /**
     * Fetches the user's message history from UMS into the database, off the main thread; a message
     * from the user is the user's own, its contact the other side. The database's observers then
     * hear "messageupdate/server", also when the fetch failed (the stored conversations stay).
     */
    public void refresh() {
        Logger.debug(TAG, "Fetching the message history");
        new Thread(() -> {
            Context context = AppUtils.getAppContext();
            // The application context is cast to IrisApp to reach its database manager.
            DatabaseManager database = ((IrisApp) context).getDatabaseManager();
            try {
                Response<List<MessageBean>> response = service().getMessages().execute();
                if (response.isSuccessful() && response.body() != null) {
                    String own = getOwnJid();
                    for (MessageBean message : response.body()) {
                        // The jids are compared ignoring case. While the own jid is null, no
                        // message counts as sent by the user.
                        message.setSender(own != null && own.equalsIgnoreCase(message.getFrom()));
                        // For example, with own jid a@x, a message from a@x to b@x and one from
                        // b@x to a@x both get contact b@x, so both directions fall into one
                        // conversation.
                        message.setContactId(message.isSender() ? message.getTo() : message.getFrom());
                    }
                    // The whole fetched list is handed to replaceMessages in a single call.
                    database.replaceMessages(response.body());
                } else {
                    Logger.warn(TAG, "No message history: " + response.code());
                }
            } catch (Exception e) {
                Logger.error(TAG, "Message history not fetched", e);
            }
            // Dispatched after success and after failure alike. The URI is the messageupdate
            // string resource followed by "/server".
            database.dispatchChange(false, Uri.parse(context.getString(R.string.messageupdate) + "/server"));
        }).start();
    }

    /** Sends a message of the type (chat, groupbroadcast or SMS) to the recipients; the callback gets UMS's answer. */
    public void sendMessage(List<String> recipients, String type, String body, Callback<UMSResponse> callback) {
        JsonObject message = new JsonObject();
        // The recipients become a JSON array, even when there is only one.
        message.add("to", GSON.toJsonTree(recipients));
        message.addProperty("type", type);
        message.addProperty("body", body);
        service().sendMessage(message).enqueue(callback);
    }

    /** Tells UMS that the conversation's messages are read, all messages for a null window id. */
    public void markMessagesRead(String windowId) {
        // Retrofit leaves out a @Query whose value is null, so a null window id sends no windowId
        // parameter at all.
        service().markMessagesRead(windowId).enqueue(logAnswer("Messages read"));
    }

    public void deleteConversation(String windowId) {
        // As in markMessagesRead, a null window id leaves the windowId parameter out of the
        // request.
        service().deleteMessages(windowId).enqueue(logAnswer("Conversation delete"));
    }
}
