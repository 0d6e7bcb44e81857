/*
 * Declares the UMS HTTP endpoints as a Retrofit interface; ConfigManager.service() creates the
 * implementation, with paths resolved against ums.base.url. Calls whose answer is XML (config and
 * contact storage) return a raw ResponseBody. The others get Gson-converted beans or JSON trees.
 * The interface is package-private, so only classes in this package can build calls from it.
 */
package org.belrito.iris.http;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.belrito.iris.datamodel.db.MessageBean;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The UMS requests that ConfigManager sends. ConfigManager adds the user's jid to each one as the
 * X-User header.
 */
interface UmsService {

    /** The client configuration XML of the user. */
    @GET("config")
    Call<ResponseBody> getConfig();

    /** The reseller branding of a user; 404 when there is none. */
    @GET("branding")
    Call<DynamicBrandingResponse> getBranding(@Query("user") String user);

    /** The contact storage XML; 404 when the user has none yet. */
    @GET("contactstorage")
    Call<ResponseBody> getContactStorage();

    /**
     * The XML body is passed as a ready-made RequestBody so that the Gson converter does not
     * serialize it.
     */
    @PUT("contactstorage")
    Call<UMSResponse> setContactStorage(@Query("timestamp") String timestamp, @Body RequestBody csXml);

    /** [{"jid":..,"vcard":Base64 vCard XML}] for the jids in the user's contact storage. */
    @GET("vcards")
    Call<JsonArray> getVCards();

    /** {"jid":..,"vcard":..}; 404 when there is no card for the jid. */
    @GET("vcard")
    Call<JsonObject> getVCard(@Query("jid") String jid);

    /** start is 1-based. */
    @GET("directory")
    Call<DirectoryPage> searchDirectory(@Query("start") int start, @Query("query") String query,
            @Query("sort") String sort, @Query("new") boolean isNewSearch);

    /**
     * A POST with no body; only the answer's status is used.
     */
    @POST("directory/refresh")
    Call<UMSResponse> refreshDirectory();

    /** The presence of each jid (?jid=a&jid=b). */
    @GET("presences")
    Call<PresenceInfoResponse> fetchPresences(@Query("jid") List<String> jids);

    /** path: presence or presence/v3. */
    @PUT("{path}")
    Call<UMSResponse> setPresence(@Path(value = "path", encoded = true) String path, @Body PresenceBean presence);

    /** path: presence, presence/v3, location or freetext. */
    @DELETE("{path}")
    Call<UMSResponse> delete(@Path(value = "path", encoded = true) String path);

    /**
     * Shares PUT location with setLocationText; Gson serializes whichever bean is passed.
     */
    @PUT("location")
    Call<UMSResponse> setLocation(@Body PresenceBean.PresenceLocation location);

    /**
     * Same endpoint as setLocation, with a LocationTextRequest body instead.
     */
    @PUT("location")
    Call<UMSResponse> setLocationText(@Body LocationTextRequest request);

    /** {"text":..} */
    @PUT("freetext")
    Call<UMSResponse> setFreeText(@Body JsonObject body);

    /** The user's messages: [{msgId, windowId, type, from, to, body, time, msgStatus}]. */
    @GET("messages")
    Call<List<MessageBean>> getMessages();

    /** {"to":[..],"type":..,"body":..}: kept in the history of the user and of each recipient. */
    @POST("messages")
    Call<UMSResponse> sendMessage(@Body JsonObject message);

    /** Marks the conversation's messages read; all of the user's without a window id. */
    @PUT("messages/read")
    Call<UMSResponse> markMessagesRead(@Query("windowId") String windowId);

    /**
     * Deletes the messages of the window given by windowId.
     */
    @DELETE("messages")
    Call<UMSResponse> deleteMessages(@Query("windowId") String windowId);

    /**
     * Filled by Gson from the JSON keys of the same names. ConfigManager reads the package-private
     * fields directly and uses only entries.
     */
    class DirectoryPage {
        int total;
        int start;
        List<DirectoryEntry> entries;
    }

    /**
     * Filled by Gson by field name, so each name must match its JSON key. ConfigManager copies the
     * fields one by one into a ContactInfo.
     */
    class DirectoryEntry {
        String firstName;
        String lastName;
        String jid;
        String email;
        String workPhone;
    }
}
