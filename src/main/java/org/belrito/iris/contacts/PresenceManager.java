/*
 * Keeps the signed-in user's own presence and location mode in one process-wide instance, caches
 * other users' presence by lower-cased jid, and turns show strings and priority numbers into
 * display text, icons and expiry text. Server writes go through ConfigManager with Retrofit
 * callbacks; setPresenceRequest and deletePresenceRequest wrap them and update local state on
 * success. Device location runs from locationObservable (fused last location, else a
 * LocationManager request guarded by a 60-second timer) into LocationGeocodeTask, which stores
 * lastAddress and locationText before fetchCurrentLocation calls refreshAutomaticLocation. The
 * location mode lives in memory and in PreferenceStore, and recent manual locations load lazily
 * from the database.
 */
package org.belrito.iris.contacts;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.tconnect.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.LocationBean;
import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.DateFormatter;
import org.belrito.iris.util.PreferenceStore;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;

/**
 * Handles Presence async updates, help convert some state into readable data and update views with extra user presence states. Also, includes a helper to send
 * presence states and locations to the server.
 *
 */
public class PresenceManager {

    /**
     * Milliseconds the device location request may wait: 60 * 1000 = 60000 ms. When the Timer in
     * fetchLocationFromDevice fires after this long, the listener is removed and the subscriber
     * gets an error.
     */
    private static final int LOCATION_CLIENT_RESPONSE_TIME_OUT = 60 * 1000;
    private static final String TAG = "PresenceManager";
    /**
     * Created on first getInstance call. reset sets it back to null, so the next getInstance
     * builds a fresh manager with an empty presence cache and no remembered location state.
     */
    private static PresenceManager instance;
    /**
     * Request codes for PresenceFetchTask. Both codes run the same XSI request; only onPostExecute
     * treats them differently.
     */
    private static final int TASK_CHECK_XSI = 100;
    private static final int TASK_REQUEST_LOCATION = 101;
    /**
     * PreferenceStore key holding the id of the last manually chosen LocationBean.
     */
    private static final String SELECTED_LOCATION = "locationSelected";
    /**
     * PreferenceStore key holding the ordinal of LocationStatus, so reordering the enum constants
     * would change what stored values mean.
     */
    private static final String LOCATION_ENABLED = "locationEnabled";

    /**
     * Text of the last successful reverse geocode, set in LocationGeocodeTask.onPostExecute. While
     * it is null, suggestedLocationBean returns null.
     */
    private String locationText;
    private final Context context;
    /**
     * The user's own presence. applyManualLocation, restorePendingLocation and clearLocation
     * dereference it without a check, so setPresence must run before them.
     */
    private PresenceBean presence;
    /**
     * Location last built from lastAddress by sendSuggestedLocation; restorePendingLocation copies
     * it into presence.
     */
    private PresenceBean.PresenceLocation pendingLocation;
    /**
     * Recent locations, newest first. Stays null until getLocationBeans or rememberLocationBean
     * fills it; deleteLocationBean needs it non-null.
     */
    private List<LocationBean> locationBeans;
    /**
     * Keyed by lower-cased jid so lookups ignore case. Filled by setPresence and by
     * fetchPresenceList responses, and kept until reset.
     */
    private Hashtable<String, PresenceBean> presenceCache;
    /**
     * Both flags are written only by PresenceFetchTask.onPostExecute for TASK_CHECK_XSI;
     * xsiChecked lets refreshLocationList skip a repeat check unless forced.
     */
    private boolean xsiConnected = false;
    private boolean xsiChecked = false;
    /**
     * First geocoded Address that has both locality and country. refreshAutomaticLocation and
     * sendSuggestedLocation do nothing with location while it is null.
     */
    private Address lastAddress;
    /**
     * In-memory copy of the persisted mode; null means getLocationStatus has not yet read
     * PreferenceStore.
     */
    private LocationStatus locationStatus;
    /**
     * Held weakly so this long-lived instance does not keep the caller's client reachable.
     */
    private WeakReference<GoogleApiClient> googleClientRef;

    /**
     * Same as applyManualLocation: updates local state only and sends nothing to the server.
     */
    public void selectLocation(LocationBean locationBean) {
        applyManualLocation(locationBean);
    }

    /**
     * Does nothing unless presence is enabled and the XSI session reports logged in. In automatic
     * mode it pushes lastAddress only when it differs from the location in presence, which avoids
     * resending an unchanged address. In any other mode it reconciles with the server location
     * only when sendToServer is true; fetchCurrentLocation passes false, so a device fetch never
     * triggers that reconcile.
     */
    public void refreshAutomaticLocation(boolean sendToServer) {
        if (AppUtils.isPresenceEnabled() && XsiSessionManager.getInstance() != null && XsiSessionManager.getInstance().isLoggedIn()) {
            LocationStatus locationStatus = getLocationStatus();
            if (locationStatus == LocationStatus.AUTOMATIC_LOCATION) {
                // Needs a geocoded address and a loaded presence. A presence with no location, or
                // one whose location does not match lastAddress, counts as changed.
                if (lastAddress != null && (presence != null && (presence.getLocation() == null || !presence.getLocation().matchesAddress(lastAddress)))) {
                    Logger.debug(TAG, "Update automatic location");
                    // A null listener means the server reply is not reported anywhere.
                    sendSuggestedLocation(null);
                }
            } else if (sendToServer) {
                syncServerLocation();
            }
        }
    }

    /**
     * pendingLocation is null until sendSuggestedLocation has run once with a non-null
     * lastAddress, so this can clear the location.
     */
    public void restorePendingLocation() {
        presence.setLocation(pendingLocation);
    }

    /**
     * Applies a chosen location locally: remembers the bean in the recent list, writes its text
     * and offset into the presence location, persists its id and switches to manual mode. No
     * server request is made here; sendLocationText does that.
     */
    public void applyManualLocation(LocationBean locationBean) {
        // Runs first because it may replace the bean's id with the id of an older entry with the
        // same text, and that id is what gets persisted below.
        rememberLocationBean(locationBean);
        // An existing location object is changed in place, so any other holder of the same object
        // sees the new text and time zone.
        PresenceBean.PresenceLocation location = presence.getLocation();
        if (location == null) {
            location = new PresenceBean.PresenceLocation();
        }
        location.setText(locationBean.getText());
        // Uses the same offset string format that findLocationBean and suggestedLocationMatch
        // compare against.
        location.setTimeZone(PresenceBean.getOffsetString(locationBean.getOffset()));
        PreferenceStore.putInt(SELECTED_LOCATION, locationBean.getId());
        presence.setLocation(location);
        PresenceManager.getInstance().setLocationStatus(LocationStatus.MANUAL_LOCATION);
    }

    /**
     * Keeps the recent list unique by text, ignoring case, and newest first. A match is moved to
     * the front, keeps the old id and is saved. A new text is inserted at the front and the list
     * is trimmed through limitLocations with a limit of 5.
     */
    private void rememberLocationBean(LocationBean locationBean) {
        DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
        // On a null list there is nothing to match, so the bean goes straight to the front.
        if (locationBeans == null) {
            locationBeans = new ArrayList<>();
        } else {
            // The loop does not break, so if several entries share the text the last one wins.
            int index = -1;
            int i = 0;
            for (LocationBean bean : locationBeans) {
                if (bean.getText() != null && bean.getText().equalsIgnoreCase(locationBean.getText())) {
                    index = i;
                }
                i++;
            }
            if (index != -1) {
                LocationBean oldLocationBean = locationBeans.get(index);
                // Example: the list holds Home (id 3) and Office (id 7); choosing "office" finds
                // index 1, copies id 7, and the list becomes office (7), Home (3).
                locationBean.setId(oldLocationBean.getId());
                locationBeans.remove(index);
                locationBeans.add(0, locationBean);
                databaseManager.saveLocation(locationBean);
                return;
            }
        }
        locationBeans.add(0, locationBean);
        // The returned list replaces the field, so later reads see whatever limitLocations
        // returns.
        locationBeans = databaseManager.limitLocations(locationBeans, 5);
    }


    /**
     * Clears only the local copy; deleteLocation sends the matching server request.
     */
    public void clearLocation() {
        presence.setLocation(null);
    }

    /**
     * Removes the row through the database manager and then from the in-memory list; locationBeans
     * must already be loaded.
     */
    public void deleteLocationBean(LocationBean locationBean) {
        ((IrisApp) context.getApplicationContext()).getDatabaseManager().deleteLocation(locationBean);
        locationBeans.remove(locationBean);
    }

    /**
     * Starts a device location fetch and, once geocoding finishes, runs
     * refreshAutomaticLocation(false) so only automatic mode can push anything.
     */
    public void fetchCurrentLocation(final GoogleApiClient locationClient) {
        googleClientRef = new WeakReference<>(locationClient);
        // Subscribing runs the Observable.create body at once. The emitters shown call only
        // onCompleted (from LocationGeocodeTask) or onError (fused failure or timeout); without
        // location permission neither fires and this subscriber hears nothing.
        locationObservable().subscribe(new rx.Subscriber() {
            @Override
            public void onCompleted() {
                refreshAutomaticLocation(false);
            }

            @Override
            public void onError(Throwable e) {
                Logger.error(TAG, "Error while fetching location", e);
            }

            @Override
            public void onNext(Object o) {
                Logger.debug(TAG, "Location fetched");
            }
        });
    }


    /**
     * Stored by ordinal under LOCATION_ENABLED: NO_LOCATION is 0, AUTOMATIC_LOCATION 1,
     * MANUAL_LOCATION 2.
     */
    public enum LocationStatus {
        NO_LOCATION,
        AUTOMATIC_LOCATION,
        MANUAL_LOCATION
    }


    /**
     * Built with the application context from AppUtils, so the instance does not hold an activity.
     */
    public static PresenceManager getInstance() {
        if (instance == null) {
            instance = new PresenceManager(AppUtils.getAppContext());
        }
        return instance;
    }

    /**
     * The own presence is also cached under its lower-cased jid, so fetchPresenceByJid for the
     * user returns it. Passing null clears presence but leaves the cache as it is.
     */
    public void setPresence(PresenceBean userPresence) {
        this.presence = userPresence;
        if (userPresence != null && userPresence.getJid() != null) {
            presenceCache.put(userPresence.getJid().toLowerCase(), userPresence);
        }
    }

    public PresenceBean getPresence() {
        return presence;
    }

    /**
     * Private; getInstance is the only way in, and the cache starts empty.
     */
    private PresenceManager(Context context) {
        this.context = context;
        presenceCache = new Hashtable<>();
    }

    /**
     * Returns the cached bean at once (possibly null or stale) while fetchPresenceList asks the
     * server; the fresh value reaches the listener and the cache later. With presence disabled or
     * an empty jid it returns null and sends no request.
     */
    public PresenceBean fetchPresenceByJid(String jid, final Callback<PresenceInfoResponse> listener) {
        PresenceBean presenceBean = null;
        if (AppUtils.isPresenceEnabled() && !TextUtils.isEmpty(jid)) {
            List<String> jids = new ArrayList<>();
            jids.add(jid);
            fetchPresenceList(jids, listener);
            presenceBean = presenceCache.get(jid.toLowerCase());

        }
        return presenceBean;
    }

    /**
     * Returns null when presence is disabled. Otherwise it returns only the already cached
     * entries, in the order of jids and skipping empty ones, and still asks the server for the
     * whole list. Example: jids A and B with only a cached gives a one-item list, and the request
     * covers both.
     */
    public List<PresenceBean> fetchPresenceList(List<String> jids, final Callback<PresenceInfoResponse> listener) {
        List<PresenceBean> presenceBeanList = null;
        if (!AppUtils.isPresenceEnabled()) {
            presenceBeanList = null;
        } else {
            presenceBeanList = new ArrayList<>();
            if (jids != null && jids.size() > 0) {
                for (String jid : jids) {
                    if (!TextUtils.isEmpty(jid) && presenceCache.containsKey(jid.toLowerCase())) {
                        presenceBeanList.add(presenceCache.get(jid.toLowerCase()));
                    }
                }
            }
            // jids is passed on unchanged, including when null or empty.
            ConfigManager.getInstance().fetchPresences(jids, new Callback<PresenceInfoResponse>() {
                @Override
                public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                    PresenceInfoResponse presenceInfoResponse = response.body();
                    if (presenceInfoResponse != null && presenceInfoResponse.getUsers() != null && presenceInfoResponse.getUsers().size() > 0) {
                        ArrayList<PresenceBean> presenceBeans = (ArrayList<PresenceBean>) presenceInfoResponse.getUsers();
                        if (presenceBeans != null) {
                            for (PresenceBean presenceBean : presenceBeans) {
                                // The cache is updated before the caller's listener runs, so the
                                // listener can read fresh values through fetchPresenceByJid.
                                presenceCache.put(presenceBean.getJid().toLowerCase(), presenceBean);
                            }
                        }
                    }
                    if(listener != null){
                        listener.onResponse(call,response);
                    }
                }

                @Override
                public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                   // On failure the cache keeps its old entries.
                   if(listener != null){
                       listener.onFailure(call,t);
                   }
                }
            });
        }
        return presenceBeanList;
    }

    /**
     * A presenceType of 3 selects the V3 request; any other value sends the older SuperPresence
     * request.
     */
    public void sendPresence(int presenceType, PresenceBean presenceBean, Callback<UMSResponse> listener) {
        if (presenceType == 3) {
            ConfigManager.getInstance().sendPresenceRequest(ConfigManager.PresenceRequestType.SuperPresenceV3, presenceBean, listener);
        } else {
            ConfigManager.getInstance().sendPresenceRequest(ConfigManager.PresenceRequestType.SuperPresence, presenceBean, listener);
        }
    }

    /**
     * Does nothing when no address has been geocoded, and then the listener is never called. Each
     * call replaces pendingLocation with a new location built from lastAddress.
     */
    public void sendSuggestedLocation(Callback<UMSResponse> listener) {
        if (lastAddress != null) {
            pendingLocation = new PresenceBean.PresenceLocation(lastAddress);
            if (pendingLocation == null) {
                pendingLocation = new PresenceBean.PresenceLocation();
            }
            ConfigManager.getInstance().setLocation(pendingLocation, listener);
        }

    }

    /**
     * Builds the request from the bean's text and its offset in the PresenceBean offset string
     * format.
     */
    public void sendLocationText(LocationBean locationBean, Callback<UMSResponse> listener) {
        LocationTextRequest request = new LocationTextRequest();
        request.setText(locationBean.getText());
        request.setTimeZone(PresenceBean.getOffsetString(locationBean.getOffset()));
        ConfigManager.getInstance().sendLocationRequest(request, listener);
    }

    /**
     * Asks the server to delete the location; local presence is not changed here.
     */
    public void deleteLocation(Callback<UMSResponse> listener) {
        ConfigManager.getInstance().sendDeleteRequest(ConfigManager.DeleteRequestType.DeleteLocation, listener);
    }

    public void sendFreeText(String status, Callback<UMSResponse> listener) {
        ConfigManager.getInstance().sendFreeText(status, listener);
    }


    public void deleteFreeText(Callback<UMSResponse> listener) {
        ConfigManager.getInstance().sendDeleteRequest(ConfigManager.DeleteRequestType.DeleteFreeText, listener);
    }


    /**
     * Only types 2 and 3 map to a request. Any other value sends nothing and the listener is never
     * called.
     */
    public void deletePresence(int presenceType, Callback<UMSResponse> listener) {
        if (presenceType == 2) {
            ConfigManager.getInstance().sendDeleteRequest(ConfigManager.DeleteRequestType.DeletePresence, listener);
        } else if (presenceType == 3) {
            ConfigManager.getInstance().sendDeleteRequest(ConfigManager.DeleteRequestType.DeletePresenceV3, listener);
        }
    }

    /**
     * Only drops the static reference; callers still holding the old object keep using its state.
     */
    public void reset() {
        instance = null;
    }

    /**
     * Picks display text by comparing the show value, ignoring case, against the internal_status
     * strings, then refines by priority. Extended priorities count only when extended presence is
     * on. Example: internal away with priority 103 gives status_lunch when extended is on and
     * status_away when off. A show matching nothing, including null, gives status_offline.
     */
    public static String presenceStatusText(PresenceBean presenceBean) {
        Context context = AppUtils.getAppContext();
        String text = null;
        int priorityValue = presenceBean.getPriority();
        String showValue = presenceBean.getShowValue();

        if (context.getString(R.string.internal_status_automatic).equalsIgnoreCase(showValue)) {
            text = context.getString(R.string.status_automatic);
        } else if (context.getString(R.string.internal_status_online).equalsIgnoreCase(showValue)) {
            // Priority -10 turns online into the mobile text.
            if (priorityValue == -10) {
                text = context.getString(R.string.status_mobile);
            } else {
                text = context.getString(R.string.status_online);
            }
        } else if (context.getString(R.string.internal_status_away).equalsIgnoreCase(showValue)) {
            // -100 is checked before the extended flag, so away-mobile shows either way.
            if (priorityValue == -100) {
                text = context.getString(R.string.status_away_mobile);
            } else if (AppUtils.isExtendedPresenceEnabled() && priorityValue == 109) {
                text = context.getString(R.string.status_vacation);
            } else if (AppUtils.isExtendedPresenceEnabled() && priorityValue == 106) {
                text = context.getString(R.string.status_temp_out);
            } else if (AppUtils.isExtendedPresenceEnabled() && priorityValue == 105) {
                text = context.getString(R.string.status_out_of_office);
            } else if (AppUtils.isExtendedPresenceEnabled() && priorityValue == 103) {
                text = context.getString(R.string.status_lunch);
            } else if (AppUtils.isExtendedPresenceEnabled() && priorityValue == 102) {
                text = context.getString(R.string.status_gone_for_day);
            } else if (AppUtils.isExtendedPresenceEnabled() && priorityValue == 101) {
                text = context.getString(R.string.status_business_trip);
            } else {
                text = context.getString(R.string.status_away);
            }
        } else if (context.getString(R.string.internal_status_dnd).equalsIgnoreCase(showValue)) {
            // Call, meeting and offline-call priorities apply without extended presence; only 107,
            // 104 and 108 need it.
            if (priorityValue == 78 || priorityValue == 80) {
                text = context.getString(R.string.status_call);
            } else if (priorityValue == 58 || priorityValue == 60) {
                text = context.getString(R.string.status_meeting);
            } else if (priorityValue == -75) {
                text = context.getString(R.string.status_offline_call);
            } else if (AppUtils.isExtendedPresenceEnabled() && priorityValue == 107) {
                text = context.getString(R.string.status_training);
            } else if (AppUtils.isExtendedPresenceEnabled() && priorityValue == 104) {
                text = context.getString(R.string.status_advance_meeting);
            } else if (AppUtils.isExtendedPresenceEnabled() && priorityValue == 108) {
                text = context.getString(R.string.status_unavailable);
            } else {
                text = context.getString(R.string.status_busy);
            }
        } else if (context.getString(R.string.internal_status_pending).equalsIgnoreCase(showValue)) {
            text = context.getString(R.string.status_pending);
        } else if (context.getString(R.string.internal_status_unavailable).equalsIgnoreCase(showValue)) {
            text = context.getString(R.string.status_unavailable);
        } else {
            text = context.getString(R.string.status_offline);
        }
        return text;

    }

    /**
     * Priority wins over show: 101, 102, 103, 105, 106 and 109 give internal away; 104, 107 and
     * 108 give internal dnd, with no extended-presence check. Otherwise show is compared with the
     * display strings for online, away and busy, and anything else is returned as is, which may be
     * null.
     */
    public static String internalStatusText(PresenceBean presenceBean) {
        Context context = AppUtils.getAppContext();
        int priorityValue = presenceBean.getPriority();
        if (priorityValue == 109) {
            return context.getString(R.string.internal_status_away);
        } else if (priorityValue == 106) {
            return context.getString(R.string.internal_status_away);
        } else if (priorityValue == 105) {
            return context.getString(R.string.internal_status_away);
        } else if (priorityValue == 103) {
            return context.getString(R.string.internal_status_away);
        } else if (priorityValue == 102) {
            return context.getString(R.string.internal_status_away);
        } else if (priorityValue == 101) {
            return context.getString(R.string.internal_status_away);
        } else if (priorityValue == 107) {
            return context.getString(R.string.internal_status_dnd);
        } else if (priorityValue == 104) {
            return context.getString(R.string.internal_status_dnd);
        } else if (priorityValue == 108) {
            return context.getString(R.string.internal_status_dnd);
        } else if (context.getString(R.string.status_online).equalsIgnoreCase(presenceBean.getShow())) {
            return context.getString(R.string.internal_status_online);
        } else if (context.getString(R.string.status_away).equalsIgnoreCase(presenceBean.getShow())) {
            return context.getString(R.string.internal_status_away);
        } else if (context.getString(R.string.status_busy).equalsIgnoreCase(presenceBean.getShow())) {
            return context.getString(R.string.internal_status_dnd);
        } else {
            return presenceBean.getShow();
        }

    }

    /**
     * Handles only the three display strings for online, away and busy and returns null for
     * anything else. showPresenceIconWithSource uses it when internal is true.
     */
    public static Drawable presenceIconDrawable(PresenceBean presenceBean, int imageBackground) {
        Context context = AppUtils.getAppContext();
        String show = presenceBean.getShow();
        Drawable drawable = null;

        if (context.getString(R.string.status_online).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_ONLINE, imageBackground);
        } else if (context.getString(R.string.status_away).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_AWAY, imageBackground);
        } else if (context.getString(R.string.status_busy).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_BUSY, imageBackground);
        }

        return drawable;
    }


    /**
     * Accepts show in either internal or display form by testing the internal strings first and
     * then the display strings. Priority -75 under dnd gives the offline icon, and 108 under
     * unavailable gives the busy icon. Any show that matches nothing gets the offline fallback
     * below.
     */
    public static Drawable statusIconDrawable(PresenceBean presenceBean, int imageBackground) {
        Context context = AppUtils.getAppContext();
        String show = presenceBean.getShow();
        int priorityValue = presenceBean.getPriority();
        Drawable drawable = null;
        if (context.getString(R.string.internal_status_online).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_ONLINE, imageBackground);
        } else if (context.getString(R.string.internal_status_away).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_AWAY, imageBackground);
        } else if (context.getString(R.string.internal_status_busy).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_BUSY, imageBackground);
        } else if (context.getString(R.string.internal_status_call).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_BUSY, imageBackground);
        } else if (context.getString(R.string.internal_status_dnd).equalsIgnoreCase(show)) {
            if (presenceBean.getPriority() == -75) {
                drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_OFFLINE, imageBackground);
            } else {
                drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_DND, imageBackground);
            }
        } else if (context.getString(R.string.internal_status_meeting).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_BUSY, imageBackground);
        } else if (context.getString(R.string.internal_status_pending).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_PENDING, imageBackground);
        } else if (context.getString(R.string.internal_status_unavailable).equalsIgnoreCase(show)) {
            if (priorityValue == 108) {
                drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_BUSY, imageBackground);
            } else {
                drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_UNAVAILABLE, imageBackground);
            }
        } else if (context.getString(R.string.status_online).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_ONLINE, imageBackground);
        } else if (context.getString(R.string.status_away).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_AWAY, imageBackground);
        } else if (context.getString(R.string.status_busy).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_BUSY, imageBackground);
        } else if (context.getString(R.string.status_call).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_BUSY, imageBackground);
        } else if (context.getString(R.string.status_dnd).equalsIgnoreCase(show)) {
            if (presenceBean.getPriority() == -75) {
                drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_OFFLINE, imageBackground);
            } else {
                drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_DND, imageBackground);
            }
        } else if (context.getString(R.string.status_meeting).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_BUSY, imageBackground);
        } else if (context.getString(R.string.status_pending).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_PENDING, imageBackground);
        } else if (context.getString(R.string.status_unavailable).equalsIgnoreCase(show)) {
            if (priorityValue == 108) {
                drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_BUSY, imageBackground);
            } else {
                drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_UNAVAILABLE, imageBackground);
            }
        } else if (context.getString(R.string.status_business_trip).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_AWAY, imageBackground);
        } else if (context.getString(R.string.status_gone_for_day).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_AWAY, imageBackground);
        } else if (context.getString(R.string.status_lunch).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_AWAY, imageBackground);
        } else if (context.getString(R.string.status_out_of_office).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_AWAY, imageBackground);
        } else if (context.getString(R.string.status_temp_out).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_AWAY, imageBackground);
        } else if (context.getString(R.string.status_training).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_BUSY, imageBackground);
        } else if (context.getString(R.string.status_vacation).equalsIgnoreCase(show)) {
            drawable = presenceDrawable(PresenceBean.PresenceType.PRESENCE_AWAY, imageBackground);
        }

        // Null here means no branch matched, or presenceDrawable could not load its resource;
        // either way the grey offline icon is used.
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(context, R.drawable.presence_offline);
            if (drawable != null) {
                drawable.setLevel(imageBackground);
                drawable.setColorFilter(ColorUtils.getColor(context, R.color.presence_offline), PorterDuff.Mode.SRC_ATOP);
            }
        }

        return drawable;
    }

    /**
     * Uses statusIconDrawable, which falls back to the offline icon for an unknown show.
     */
    public void showPresenceIcon(View ownerView, PresenceBean presenceBean, int imageBackground) {
        showPresenceIconWithSource(ownerView, presenceBean, imageBackground, false);
    }

    /**
     * Finds the state icon in ownerView and the background icon in that icon's parent, and does
     * nothing when the state icon is missing. With internal true the icon comes from
     * presenceIconDrawable, which yields null for shows other than the three display strings.
     */
    public void showPresenceIconWithSource(View ownerView, PresenceBean presenceBean, int imageBackground, boolean internal) {
        ImageView imageView = (ImageView) ownerView.findViewById(R.id.pres_icon_state);
        if (imageView != null) {
            ViewGroup parent = (ViewGroup) imageView.getParent();
            if (parent != null) {
                ImageView backgroundImageView = (ImageView) parent.findViewById(R.id.pres_icon_background);
                if (backgroundImageView != null) {
                    Drawable backgroundDrawable = ContextCompat.getDrawable(AppUtils.getAppContext(), R.drawable.presence_background);
                    if (backgroundDrawable != null) {
                        backgroundImageView.setImageLevel(imageBackground);
                        backgroundImageView.setImageDrawable(backgroundDrawable);
                        backgroundImageView.setVisibility(View.VISIBLE);
                    }
                }
            }
            imageView.setImageLevel(imageBackground);
            imageView.setImageDrawable((internal) ? presenceIconDrawable(presenceBean, imageBackground) : statusIconDrawable(presenceBean, imageBackground));

            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same view lookup as showPresenceIconWithSource, but it always draws the automatic icon
     * tinted with PrimaryBackground and never reads presenceBean.
     */
    public void showAutomaticPresenceIcon(View ownerView, PresenceBean presenceBean, int imageBackground) {
        ImageView imageView = (ImageView) ownerView.findViewById(R.id.pres_icon_state);
        if (imageView != null) {
            ViewGroup parent = (ViewGroup) imageView.getParent();
            if (parent != null) {
                ImageView backgroundImageView = (ImageView) parent.findViewById(R.id.pres_icon_background);
                if (backgroundImageView != null) {
                    Drawable backgroundDrawable = ContextCompat.getDrawable(AppUtils.getAppContext(), R.drawable.presence_background);
                    if (backgroundDrawable != null) {
                        // The level is set on both the drawable and the view so the background
                        // drawable uses it either way.
                        backgroundDrawable.setLevel(imageBackground);
                        backgroundImageView.setImageLevel(imageBackground);
                        backgroundImageView.setImageDrawable(backgroundDrawable);
                        backgroundImageView.setVisibility(View.VISIBLE);
                    }
                }
            }
            Drawable drawable = ContextCompat.getDrawable(AppUtils.getAppContext(), R.drawable.presence_automatic);
			AppUtils.tintDrawable(drawable, R.color.PrimaryBackground);

            if (drawable != null) {
                drawable.setLevel(imageBackground);
            }
            imageView.setImageLevel(imageBackground);
            imageView.setImageDrawable(drawable);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With expiry true and a non-empty expiry time the text becomes the status text, a comma and
     * space, then the formatted expiry; otherwise only the status text.
     */
    public void showPresenceText(TextView textView, PresenceBean presenceBean, boolean expiry) {
        if (textView != null) {
            if (expiry && !TextUtils.isEmpty(presenceBean.getExpTime())) {
                textView.setText(presenceStatusText(presenceBean) + ", " + DateFormatter.formatExpiry(context, presenceBean.getExpTime()));
            } else {
                textView.setText(presenceStatusText(presenceBean));
            }
        }
    }

    /**
     * Each handled type loads its drawable, sets the level and tints it with SRC_ATOP in its
     * colour. Types not listed, such as PRESENCE_OFFLINE or PRESENCE_VACATION, leave the drawable
     * null and get the offline fallback.
     */
    private static Drawable presenceDrawable(PresenceBean.PresenceType presence, int background) {
        Context context = AppUtils.getAppContext();
        Drawable drawable = null;
        switch (presence) {
            case PRESENCE_ONLINE:
                drawable = ContextCompat.getDrawable(context, R.drawable.presence_available);
                if (drawable != null) {
                    drawable.setLevel(background);
                    drawable.setColorFilter(ContextCompat.getColor(context, R.color.presence_available), PorterDuff.Mode.SRC_ATOP);
                }
                break;
            case PRESENCE_AWAY:
                drawable = ContextCompat.getDrawable(context, R.drawable.presence_away);
                if (drawable != null) {
                    drawable.setLevel(background);
                    drawable.setColorFilter(ContextCompat.getColor(context, R.color.presence_away), PorterDuff.Mode.SRC_ATOP);
                }
                break;
            // Busy, call, meeting and dnd share one drawable and colour.
            case PRESENCE_BUSY:
            case PRESENCE_CALL:
            case PRESENCE_MEETING:
			case PRESENCE_DND:
                drawable = ContextCompat.getDrawable(context, R.drawable.presence_busy);
                if (drawable != null) {
                    drawable.setLevel(background);
                    drawable.setColorFilter(ContextCompat.getColor(context, R.color.presence_busy), PorterDuff.Mode.SRC_ATOP);
                }
                break;
            // Pending and unavailable share the pending drawable and colour.
            case PRESENCE_PENDING:
            case PRESENCE_UNAVAILABLE:
                drawable = ContextCompat.getDrawable(context, R.drawable.presence_pending);
                if (drawable != null) {
                    drawable.setLevel(background);
                    drawable.setColorFilter(ContextCompat.getColor(context, R.color.presence_pending), PorterDuff.Mode.SRC_ATOP);
                }
                break;

        }
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(context, R.drawable.presence_offline);
            if (drawable != null) {
                drawable.setLevel(background);
                drawable.setColorFilter(ContextCompat.getColor(context, R.color.presence_offline), PorterDuff.Mode.SRC_ATOP);
            }
        }
        return drawable;
    }

    /**
     * Maps each listed type to its display string; any type not listed falls to
     * status_unavailable.
     */
    public static String presenceLabel(PresenceBean.PresenceType presence) {
        Context context = AppUtils.getAppContext();
        String status;
        switch (presence) {
            case PRESENCE_ONLINE:
                status = context.getString(R.string.status_online);
                break;
            case PRESENCE_AWAY:
                status = context.getString(R.string.status_away);
                break;
            case PRESENCE_BUSY:
                status = context.getString(R.string.status_busy);
                break;
            case PRESENCE_CALL:
                status = context.getString(R.string.status_call);
                break;
            case PRESENCE_MEETING:
                status = context.getString(R.string.status_meeting);
                break;
            case PRESENCE_DND:
                status = context.getString(R.string.status_dnd);
                break;
            case PRESENCE_PENDING:
                status = context.getString(R.string.status_pending);
                break;
            case PRESENCE_OFFLINE:
                status = context.getString(R.string.status_offline);
                break;
            case PRESENCE_VACATION:
                status = context.getString(R.string.status_vacation);
                break;
            case PRESENCE_TRAINING:
                status = context.getString(R.string.status_training);
                break;
            case PRESENCE_TEMP_OUT:
                status = context.getString(R.string.status_temp_out);
                break;
            case PRESENCE_OUT_OF_OFFICE:
                status = context.getString(R.string.status_out_of_office);
                break;
            case PRESENCE_LUNCH:
                status = context.getString(R.string.status_lunch);
                break;
            case PRESENCE_GONE_FOR_DAY:
                status = context.getString(R.string.status_gone_for_day);
                break;
            case PRESENCE_BUSINESS_TRIP:
                status = context.getString(R.string.status_business_trip);
                break;
            default:
                status = context.getString(R.string.status_unavailable);
        }
        return status;
    }


    /**
     * Returns null when the bean has no location. Otherwise it uses the location's toString and
     * appends a space and the formatted time zone only when that text is non-empty, an offset
     * exists and formatting yields non-empty text.
     */
    public String fullLocationText(PresenceBean presenceBean) {
        String locationFullText = null;
        PresenceBean.PresenceLocation presenceLocation = presenceBean.getLocation();
        if (presenceLocation != null) {
            locationFullText = presenceLocation.toString();
            String offset = presenceLocation.getTimeZone();
            if (!TextUtils.isEmpty(locationFullText) && offset != null) {//append timezone from location
                String timeZone = DateFormatter.formatTimeZone(offset, context);
                if (!TextUtils.isEmpty(timeZone)) {
                    locationFullText = locationFullText + " " + timeZone;
                }
            }
        }
        return locationFullText;
    }


    /**
     * Sends the new presence and, on a non-error body, stores presenceBean as the own presence.
     * The caller's callback gets every response, including error bodies, so it must check them
     * too; callback must be non-null.
     */
    public void setPresenceRequest(int presenceType, final PresenceBean presenceBean, final Callback callback) {
        Logger.info(TAG, "Setting New Presence");
        PresenceManager.getInstance().sendPresence(presenceType, presenceBean, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                UMSResponse umsResponse = response.body();
                // The field is assigned directly, not through setPresence, so presenceCache keeps
                // its previous entry for this jid.
                if (umsResponse != null && !umsResponse.isErrorResponse()) {
                    //auto save locally
                    PresenceManager.this.presence = presenceBean;
                } else {
                    Logger.debug(TAG, "Error in set presence : " + response.code() + "::" + response.message());
                }
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                callback.onFailure(call, t);
            }
        });
    }

    /**
     * On success the delete response is not passed on; instead fetchUserPresence is started with
     * the same callback, so the caller receives the fresh presence response. On an error body the
     * delete response goes to the callback. Types other than 2 and 3 send nothing, so the callback
     * is never called.
     */
    public void deletePresenceRequest(int presenceType, final Callback callback) {
        PresenceManager.getInstance().deletePresence(presenceType, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                UMSResponse umsResponse = response.body();
                if (umsResponse != null && !umsResponse.isErrorResponse()) {
                    ConfigManager.getInstance().fetchUserPresence(callback);
                    Logger.debug(TAG, "Delete Presence Successful");
                } else {
                    Logger.debug(TAG, "Error in Delete presence : " + response.code() + "::" + response.message());
                    callback.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                callback.onFailure(call, t);
            }
        });
    }

    public LocationStatus getLocationStatus() {
        if (locationStatus == null) {
            // The stored ordinal defaults to NO_LOCATION (0) when nothing is saved; the result is
            // cached in the field.
            locationStatus = LocationStatus.values()[PreferenceStore.getInt(LOCATION_ENABLED, LocationStatus.NO_LOCATION.ordinal())];
        }
        return locationStatus;
    }

    /**
     * Persists at once, so the mode survives a restart; MANUAL_LOCATION is stored as 2.
     */
    public void setLocationStatus(LocationStatus newLocationStatus) {
        locationStatus = newLocationStatus;
        PreferenceStore.putInt(LOCATION_ENABLED, locationStatus.ordinal());
    }

    /**
     * Fallback used when the fused provider has no last location. If the location service check
     * fails or neither provider is on, it returns without calling the subscriber, so the caller
     * waits forever. Otherwise whichever comes first, a location fix or the timeout, ends the
     * request.
     */
    private void fetchLocationFromDevice(final Subscriber subscriber) {
        if (!isLocationServiceEnabled()) {
            Logger.debug(TAG, "Location service not enabled");
        } else {
            boolean gpsEnabled = false;
            boolean networkEnabled = false;
            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // Each provider check has its own try block, so an exception in one leaves that flag
            // false and still tries the other.
            try {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                Logger.error(TAG, "Error while checking GPS provider enabled", ex);
            }
            try {
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                Logger.error(TAG, "Error while checking Network provider enabled", ex);
            }

            if (gpsEnabled || networkEnabled) {
                final Timer timeoutTimer = new Timer();
                LocationListener locationListener = new LocationListener() {
                    public void onLocationChanged(Location location) {
                        Logger.debug(TAG, "Location request on result");
                        // The geocode task is started before the timer is cancelled; both run on
                        // other threads, so cancelling afterwards still stops the pending timeout.
                        new LocationGeocodeTask(subscriber).execute(location);
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                        // Removing the listener after the first fix makes this a one-shot request.
                        locationManager.removeUpdates(this);
                    }

                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    public void onProviderEnabled(String provider) {
                    }

                    public void onProviderDisabled(String provider) {
                    }
                };


                // Runs on the Timer's own thread, so subscriber.onError is called from there
                // rather than the main thread.
                timeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Logger.debug(TAG, "Location request timeout");
                        locationManager.removeUpdates(locationListener);
                        timeoutTimer.cancel();
                        if (subscriber != null) {
                            subscriber.onError(new Exception("request time out"));
                        }
                    }
                }, LOCATION_CLIENT_RESPONSE_TIME_OUT);


                // Location service
                Logger.debug(TAG, "Location request");
                // Prefers the network provider when both are on; a minimum time and distance of 0
                // take the first fix available.
                locationManager.requestLocationUpdates((networkEnabled) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            }
        }
    }

    /**
     * Requires both fine and coarse location permissions; either missing makes the observable emit
     * nothing.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each subscription runs the body again. It asks the fused provider for its last known
     * location, geocodes it when present, falls back to a device request when it is null, and
     * reports fused failures through onError.
     */
    public Observable locationObservable() {
        return Observable.create(subscriber -> {
            Logger.debug(TAG, "fetch latest location");
            if (!hasLocationPermission()) {
                Logger.debug(TAG, "Location permission not granted");
            } else {
                FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(context);
                locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object o) {
                        handleLocation((Location) o);
                    }

                    public void handleLocation(android.location.Location location) {
                        if (location != null) {
                            Logger.debug(TAG, "latest location fetched");
                            new LocationGeocodeTask(subscriber).execute(location);
                        } else {
                            // A null last location is normal, for example after a reboot, so the
                            // slower device request is tried.
                            fetchLocationFromDevice(subscriber);
                        }
                    }

                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Logger.debug(TAG, "Error while getting latest location");
                        if (subscriber != null) {
                            subscriber.onError(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds a new bean on each call from locationText, the device default time zone id and that
     * zone's current offset in milliseconds; for a zone at UTC+2 the offset is 7200000. Returns
     * null before any geocode has succeeded.
     */
    public LocationBean suggestedLocationBean() {
        LocationBean locationBean;
        if (locationText == null) {
            locationBean = null;
        } else {
            locationBean = new LocationBean();
            locationBean.setText(locationText);
            TimeZone timezone = TimeZone.getDefault();
            locationBean.setTimeZone(timezone.getID());
            locationBean.setOffset(timezone.getOffset(System.currentTimeMillis()));
        }
        return locationBean;
    }

    /**
     * Checks only the network provider and only with coarse permission, so a device with only GPS
     * on reports false and fetchLocationFromDevice stops there.
     */
    public boolean isLocationServiceEnabled() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean network_enabled = false;
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getLocalizedMessage(), ex);
        }
        return network_enabled;
    }

    /**
     * Loads from the database on first use and substitutes an empty list when it returns null, so
     * callers never get null.
     */
    public List<LocationBean> getLocationBeans() {
        if (locationBeans == null) {
            locationBeans = ((IrisApp) context.getApplicationContext()).getDatabaseManager().getLocations();
            if (locationBeans == null) {
                locationBeans = new ArrayList<>();
            }
        }
        return locationBeans;
    }

    /**
     * Runs the XSI personal-assistant request off the main thread; onPostExecute then updates the
     * connection flags or reports to the subscriber, depending on requestType.
     */
    class PresenceFetchTask extends AsyncTask<Void, Void, Object> {


        private PersonalAssistantData personalAssistantData;
        /**
         * 0 means no error. -1 is a network problem, -2 unauthorized or missing credentials, -3
         * any other XSI exception, and an XsiRequestException supplies the server's own code.
         */
        private int errorCode;
        private String errorMessage;
        private int requestType;
        private final rx.Subscriber subscriber;

        public PresenceFetchTask(int requestType, PersonalAssistantData personalAssistantData, rx.Subscriber subscriber) {
            this.requestType = requestType;
            this.personalAssistantData = personalAssistantData;
            this.subscriber = subscriber;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            return runRequest(voids);
        }

        /**
         * Both request types run the same request; any other type returns null.
         */
        protected Object runRequest(Void... voids) {
            Object responseData = null;
            switch (requestType) {
                case TASK_REQUEST_LOCATION:
                case TASK_CHECK_XSI:
                    responseData = null;
                    try {
                        XsiRequestManager requestManager = UserProfileManager.getInstance().getXsiRequestManager(UserProfileManager.getInstance().getCredentials());
                        responseData = requestManager.getPersonalAssistantData();
                    } catch (XsiRequestException e) {
                        XsiError error = e.getError();
                        errorMessage = error.getMessage();
                        errorCode = error.getCode();
                    } catch (UnauthorizedXsiException e) {
                        errorMessage = e.getMessage();
                        errorCode = -2;
                    } catch (MissingCredentialsException e) {
                        errorMessage = e.getMessage();
                        errorCode = -2;
                    } catch (NetworkProblemException e) {
                        errorMessage = e.getMessage();
                        errorCode = -1;
                    } catch (XsiException e) {
                        errorMessage = e.getMessage();
                        errorCode = -3;
                    }
                    // Any recorded error forces a null result, which onPostExecute treats as
                    // failure.
                    if (errorCode != 0) {
                        responseData = null;
                    }

                    break;
            }
            return responseData;
        }

        @Override
        protected void onPostExecute(Object objectResponse) {
            switch (requestType) {
                // Connected is true only when the response is PersonalAssistantData; a failed
                // request sets it false, and checked becomes true either way.
                case TASK_CHECK_XSI:
                    xsiChecked = true;
                    if (objectResponse instanceof PersonalAssistantData) {
                        setXsiConnected(true);
                    } else {
                        setXsiConnected(false);
                    }
                    break;
                // A result goes to onNext and a null result to onError with the saved message;
                // onCompleted is never called on this path.
                case TASK_REQUEST_LOCATION:
                    if (objectResponse != null) {
                        if (objectResponse instanceof PersonalAssistantData) {
                            if (subscriber != null) {
                                subscriber.onNext(objectResponse);
                            }
                        }
                    } else {
                        subscriber.onError(new Exception(errorMessage));
                    }

                    break;


            }
        }
    }

    /**
     * Runs only with extended presence on, and only once unless force is true. xsiChecked is set
     * when the task finishes, so calls made before then each start a new check.
     */
    public void refreshLocationList(boolean force) {
        if (AppUtils.isExtendedPresenceEnabled() && (!xsiChecked || force)) {
            new PresenceFetchTask(TASK_CHECK_XSI, null, null).execute();

        }
    }

    private void setXsiConnected(boolean xsiConnected) {
        this.xsiConnected = xsiConnected;
    }

    public boolean isXsiConnected() {
        return xsiConnected;
    }

    /**
     * Returns false whenever extended presence is off. With it on, the listed standard priorities
     * are hidden and any other value is visible; 103 gives true, 100 gives false.
     */
    public boolean isVisiblePriority(PresenceBean presenceBean) {
        if (AppUtils.isExtendedPresenceEnabled()) {
            switch (presenceBean.getPriority()) {
                case 100:
                case -100:
                case -10:
                case 60:
                case 58:
                case 80:
                case 78:
                case -30:
                case -75:
                case 98:
                    return false;
                default:
                    return true;
            }
        }
        return false;

    }

    /**
     * Runs the XSI personal-assistant request, not a device location lookup; the subscriber gets
     * onNext with the data or onError with the error message.
     */
    public void fetchLocationAsync(final Subscriber subscriber) {
        new PresenceFetchTask(TASK_REQUEST_LOCATION, null, subscriber).execute();
    }


    /**
     * Priorities 109, 105 and 108 give a fixed duration string; 107, 102 and 101 give today's
     * date; 106, 103 and 104 give the time 60 minutes from now, formatted with formatDate. 100 and
     * any other value give null.
     */
    public String expiryText(int priority) {
        switch (priority) {
            case 109://vacation
            case 105://out of office
            case 108://unavailable
                return context.getString(R.string.presence_nordic_duration_option_1);
            case 107://training
            case 102://Gone for the day
            case 101://Business trip
                return DateFormatter.formatDate(DateFormatter.now());
            case 106://Temporary Out
            case 103://Lunch
            case 104://Advance for meeting
                return DateFormatter.formatDate(DateFormatter.addMinutes(60, new Date()));
            case 100:
                return null;

        }
        return null;
    }

    /**
     * Hides the text when the status text is empty or one of the plain labels (online, offline,
     * away, busy, pending), and shows it for more specific texts such as lunch or mobile.
     */
    public void updatePresenceVisibility(TextView statusText, PresenceBean presenceBean) {
        String status = PresenceManager.presenceStatusText(presenceBean);
        if (TextUtils.isEmpty(status) || isDefaultPresenceText(status)) {
            statusText.setVisibility(View.GONE);
        } else {
            statusText.setVisibility(View.VISIBLE);
        }
    }

    private boolean isDefaultPresenceText(String statusText) {
        Context context = AppUtils.getAppContext();
        // The comparisons ignore case and use the same display strings presenceStatusText returns.
        if (statusText.equalsIgnoreCase(context.getString(R.string.status_online)) || statusText.equalsIgnoreCase(context.getString(R.string.status_offline)) || statusText.equalsIgnoreCase(context.getString(R.string.status_away)) || statusText.equalsIgnoreCase(context.getString(R.string.status_busy)) || statusText.equalsIgnoreCase(context.getString(R.string.status_pending))) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isLocationStatus(LocationStatus locationStatus) {
        // Reads through getInstance, so after reset it sees the new instance's state, not this
        // one's.
        return PresenceManager.getInstance().getLocationStatus() == locationStatus;
    }

    public Address getLastAddress() {
        return lastAddress;
    }

    /**
     * Finds the first saved bean whose text matches, ignoring case, and whose time zone matches:
     * both absent, or timeZone equal to the bean's offset in PresenceBean string form.
     * locationText must be non-null.
     */
    public LocationBean findLocationBean(String locationText, String timeZone) {
        List<LocationBean> locationBeans = getLocationBeans();
        for (LocationBean locationBean : locationBeans) {
            if (locationText.equalsIgnoreCase(locationBean.getText())) {
                if ((timeZone == null && locationBean.getOffset() == null) || (timeZone != null && locationBean.getOffset() != null && timeZone.equals(PresenceBean.getOffsetString(locationBean.getOffset())))) {
                    return locationBean;
                }
            }
        }
        return null;
    }

    /**
     * Applies the same text and time zone rule as findLocationBean to a freshly built suggested
     * bean; returns null when nothing has been geocoded yet.
     */
    public LocationBean suggestedLocationMatch(String locationText, String timeZone) {
        LocationBean suggestedLocationBean = PresenceManager.getInstance().suggestedLocationBean();
        if (suggestedLocationBean != null && locationText.equalsIgnoreCase(suggestedLocationBean.getText())) {
            if ((timeZone == null && suggestedLocationBean.getOffset() == null) || (timeZone != null && suggestedLocationBean.getOffset() != null && timeZone.equals(PresenceBean.getOffsetString(suggestedLocationBean.getOffset())))) {
                return suggestedLocationBean;
            }
        }
        return null;
    }

    /**
     * Reverse-geocodes one Location in the background and signals completion to the subscriber on
     * the main thread.
     */
    class LocationGeocodeTask extends AsyncTask<Location, Void, PresenceBean.PresenceLocation> {

        private final Subscriber subscriber;

        public LocationGeocodeTask(Subscriber subscriber) {
            this.subscriber = subscriber;
        }

        @Override
        protected PresenceBean.PresenceLocation doInBackground(Location... locations) {
            return reverseGeocode(locations);
        }

        /**
         * Asks the Geocoder for up to 25 addresses and takes the first that has both locality and
         * country, storing it in lastAddress from the background thread. A Geocoder exception is
         * logged and treated like an empty result.
         */
        protected PresenceBean.PresenceLocation reverseGeocode(Location... locations) {
            Location location = locations[0];
            if (location == null) {
                return null;
            }
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = null;
            try {
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 25);
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            }
            if (addresses != null && addresses.size() > 0) {
                for (Address address : addresses) {
                    Logger.debug(TAG, "Location::address :" + address.toString());
                    if (!TextUtils.isEmpty(address.getLocality()) && !TextUtils.isEmpty(address.getCountryName())) {
                        lastAddress = address;
                        return new PresenceBean.PresenceLocation(address);
                    }
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(PresenceBean.PresenceLocation presenceLocation) {
            super.onPostExecute(presenceLocation);
            // locationText changes only on success; on failure the previous text stays.
            if (presenceLocation != null) {
                locationText = presenceLocation.toString();
            }
            if (subscriber != null) {
                // onCompleted is sent even when geocoding failed, so fetchCurrentLocation still
                // runs refreshAutomaticLocation with the older lastAddress.
                subscriber.onCompleted();
            }
        }
    }

    /**
     * Reconciles the saved mode with the server's location when not in automatic mode, and does
     * nothing while presence is null. An empty server text clears the saved selection and sets
     * NO_LOCATION. Text not found among saved locations or the suggestion clears the selection and
     * sets MANUAL_LOCATION. A found match leaves mode and selection as they were.
     */
    private void syncServerLocation() {
        if (getLocationStatus() != LocationStatus.AUTOMATIC_LOCATION) {
            String serverLocationText = null;
            String timeZone = null;
            if (presence != null) {
                if (presence.getLocation() != null) {
                    serverLocationText = presence.getLocation().getText();
                    timeZone = presence.getLocation().getTimeZone();
                }
                if (TextUtils.isEmpty(serverLocationText)) {//no location set from server
                    Logger.debug(TAG, "No Location is set from server");
                    PreferenceStore.remove(SELECTED_LOCATION);
                    PresenceManager.getInstance().setLocationStatus(LocationStatus.NO_LOCATION);
                } else {
                    // Saved locations are searched before the geocoded suggestion, so a saved
                    // entry wins when both match.
                    LocationBean locationBean = findLocationBean(serverLocationText, timeZone);
                    if (locationBean == null) {
                        locationBean = suggestedLocationMatch(serverLocationText, timeZone);
                    }
                    if (locationBean == null) {
                        Logger.debug(TAG, "Server location not found");
                        PreferenceStore.remove(SELECTED_LOCATION);
                        PresenceManager.getInstance().setLocationStatus(LocationStatus.MANUAL_LOCATION);
                    }
                }
            }
        }
    }

}
