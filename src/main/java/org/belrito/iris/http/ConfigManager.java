package org.belrito.iris.http;

import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.directory.ContactInfo;
import com.belrito.android.xsilibrary.directory.DirectorySearchListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.belrito.iris.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The UMS client: the user's contact storage, vCards and the directory, over HTTP with Retrofit.
 * The server's base URL is the system property ums.base.url (for example http://127.0.0.1:8080/).
 * Asynchronous calls answer through Retrofit's callback executor, the main thread on Android.
 */
public class ConfigManager {

    private static final String TAG = "ConfigManager";
    private static final MediaType XML = MediaType.get("application/xml; charset=utf-8");

    private static ConfigManager instance;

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
     * The signed-in user's jid, which UMS knows the user by. It is the system property ums.user
     * until the XSI profile (UserProfileManager) can be asked for its imp id.
     */
    public String getOwnJid() {
        return System.getProperty("ums.user");
    }

    /**
     * Fetches the user's contact storage and keeps it as the local copy
     * (AppUtils.saveContactStorage). Blocks until UMS has answered, so it runs on worker threads.
     */
    public void refreshContactStorage() {
        try {
            Response<ResponseBody> response = service().getContactStorage().execute();
            if (response.isSuccessful() && response.body() != null) {
                AppUtils.saveContactStorage(response.body().bytes());
            } else {
                Logger.warn(TAG, "No contact storage: " + response.code() + " " + response.message());
            }
        } catch (IOException e) {
            Logger.error(TAG, "Contact storage not fetched", e);
        }
    }

    /**
     * Uploads the contact storage XML; the callback gets UMS's answer later.
     */
    public void setContactStorage(String timestamp, String csXml, Callback<UMSResponse> callback) {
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
        service().refreshDirectory().enqueue(new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                Logger.debug(TAG, "Directory refresh: " + response.code());
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                Logger.error(TAG, "Directory refresh failed", t);
            }
        });
    }

    /**
     * Fetches the vCard of one jid; nothing is asked for an empty jid.
     */
    public void requestVCard(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return;
        }
        service().getVCard(jid).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Logger.debug(TAG, "vCard " + jid + ": " + response.code());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Logger.error(TAG, "vCard not fetched", t);
            }
        });
    }

    /**
     * Fetches the vCards of the jids in the user's contact storage.
     */
    public void fetchVCards() {
        service().getVCards().enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                Logger.debug(TAG, "vCards: " + (response.body() == null ? 0 : response.body().size()));
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Logger.error(TAG, "vCards not fetched", t);
            }
        });
    }

    /**
     * The Retrofit service for the current ums.base.url, made again when the setting changes.
     */
    private synchronized UmsService service() {
        String url = System.getProperty("ums.base.url");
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
}
