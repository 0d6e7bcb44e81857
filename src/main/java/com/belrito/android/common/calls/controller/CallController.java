/*
 * Process-wide singleton behind the calling module. The app configures it with the configuration
 * XML, the licences, a delegate and the XSI session, then places and ends calls through it.
 * makeCall checks the licence for the call's kind, starts the engine call and appends it to the
 * call list, and endCall hangs up and removes it. Both then notify the communication listeners,
 * the active-call listeners and the delegate, in that order. The call list is guarded by its own
 * monitor and handed out only as copies, while the listener lists are copy-on-write.
 */
package com.belrito.android.common.calls.controller;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.config.UCConfiguration;
import com.belrito.android.common.notification.AppNotificationManager;
import com.belrito.android.common.push.PushNotificationRegistrar;
import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.sip.SipEngine;
import com.belrito.xsicore.XsiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceStore;

/**
 * The calling module's controller: it holds the configuration, the licences, the XSI clients of the
 * session and the push registration state, and places the calls on the device engine.
 */
public class CallController implements ICallController {

    private static final String TAG = Logger.tagOf(CallController.class);
    /**
     * Created lazily by the synchronized getInstance with the application context, so every caller
     * shares one controller.
     */
    private static CallController instance;

    private final Context context;
    /**
     * Starts as an empty configuration, so readers never see null before the first configure.
     */
    private UCConfiguration ucConfiguration = new UCConfiguration();
    private XsiRequestManager xsiRequestManager;
    private XsiManager xsiManager;
    private CallSettingsData callSettingsData;
    /**
     * Set by configure, it gates the push refresh, push removal in deinit and SIP unregistration
     * in the background.
     */
    private boolean pushEnabled;
    // whether the session's push registration has been made with a configuration in place
    private boolean pushConfigured;
    private boolean ignoreRemoteOffice;
    /**
     * Set by the push registration callbacks and cleared by deinit.
     */
    private boolean pnConnected;
    /**
     * Licences for device calls and for calls to UVS rooms; makeCall picks one by call kind and
     * conference type.
     */
    private boolean videoLicensed;
    private boolean uvsVideoLicensed;
    private boolean audioLicensed;
    private boolean uvsAudioLicensed;
    private boolean loggingEnabled;
    private CallControllerDelegate delegate;
    private Class<?> homeActivity;
    private IConferenceDataProvider conferenceDataProvider;
    private ColorProvider colorProvider;
    private final SipConnectionManager sipConnectionManager = new SipConnectionManager();
    private final AppNotificationManager appNotificationManager = new AppNotificationManager();
    /**
     * Calls in the order they were placed, so the last entry is the current call. Every access
     * holds this list's own lock.
     */
    private final List<Call> calls = new ArrayList<>();
    /**
     * Copy-on-write, so a listener can add or remove itself while onCallsChanged iterates.
     */
    private final List<CommunicationEventsListener> communicationListeners = new CopyOnWriteArrayList<>();
    private final List<ActiveCallsUpdateListener> activeCallsListeners = new CopyOnWriteArrayList<>();

    private CallController(Context context) {
        this.context = context;
    }

    public static synchronized CallController getInstance() {
        if (instance == null) {
            instance = new CallController(AppUtils.getAppContext());
        }
        return instance;
    }

    /**
     * Takes the configuration, the licences and the XSI session; with push enabled the push
     * registration is refreshed once a configuration is in place.
     */
    @Override
    public void configure(String configXml, boolean videoLicensed, boolean uvsVideoLicensed, boolean audioLicensed,
                          boolean uvsAudioLicensed, boolean pushEnabled, boolean ignoreRemoteOffice,
                          CallControllerDelegate delegate, XsiRequestManager requestManager, Class<?> homeActivity) {
        this.pushEnabled = pushEnabled;
        this.ignoreRemoteOffice = ignoreRemoteOffice;
        this.delegate = delegate;
        this.homeActivity = homeActivity;
        // The XSI session is replaced before the configuration is read. pushConfigured is reset so
        // that this session's first non-empty configuration refreshes the push registration again.
        recreateXsiManagers(requestManager);
        pushConfigured = false;
        updateConfiguration(configXml, videoLicensed, uvsVideoLicensed, audioLicensed, uvsAudioLicensed);
    }

    /**
     * An empty XML (the app configures before it has read one, or restores a session without a
     * licence) gives an empty configuration. The new one is put in place once it is read, so no
     * reader sees an empty one in between. The session's first one refreshes the push registration,
     * which asks for the events that it offers.
     */
    @Override
    public void updateConfiguration(String configXml, boolean videoLicensed, boolean uvsVideoLicensed,
                                    boolean audioLicensed, boolean uvsAudioLicensed) {
        // A read failure is logged and leaves the empty configuration, on which audio counts as
        // enabled. The licences are stored either way.
        UCConfiguration parsed = new UCConfiguration();
        if (!TextUtils.isEmpty(configXml)) {
            try {
                parsed = UCConfiguration.parse(configXml);
            } catch (Exception e) {
                Logger.error(TAG, "Can't read the configuration", e);
            }
        }
        ucConfiguration = parsed;
        this.videoLicensed = videoLicensed;
        this.uvsVideoLicensed = uvsVideoLicensed;
        this.audioLicensed = audioLicensed;
        this.uvsAudioLicensed = uvsAudioLicensed;
        // Example: configure with an empty XML refreshes nothing. A later update with real XML
        // refreshes once, and further updates do not until configure resets the flag.
        if (pushEnabled && !pushConfigured && !TextUtils.isEmpty(configXml)) {
            pushConfigured = true;
            PushNotificationRegistrar.refreshPushRegistrationAsync();
        }
    }

    @Override
    public void recreateXsiManagers(XsiRequestManager requestManager) {
        xsiRequestManager = requestManager;
        // The old client is dropped here and rebuilt from the new credentials on the next
        // getXsiManager.
        xsiManager = null;
    }

    /** Ends the session: the push registration is removed, which then drops the XSI managers. */
    @Override
    public void deinit() {
        if (pushEnabled) {
            PushNotificationRegistrar.unregisterPushNotificationsAsync();
        }
        // Clearing the cache makes the next getCallSettingsData read the settings from the server
        // again.
        pnConnected = false;
        callSettingsData = null;
    }

    public Context getContext() {
        return context;
    }

    public UCConfiguration getUCConfiguration() {
        return ucConfiguration;
    }

    @Override
    public boolean isAudioEnabled() {
        return ucConfiguration != null && ucConfiguration.isAudioEnabled();
    }

    public boolean ignoreRemoteOffice() {
        return ignoreRemoteOffice;
    }

    public XsiRequestManager getXsiRequestManager() {
        return xsiRequestManager;
    }

    /** The asynchronous XSI client of the session, made on first use. */
    public synchronized XsiManager getXsiManager() {
        // Null while no request manager is set; the lock keeps two threads from building two
        // clients.
        if (xsiManager == null && xsiRequestManager != null) {
            xsiManager = new XsiManager(xsiRequestManager.getCredentials());
        }
        return xsiManager;
    }

    public synchronized void clearXsiManager() {
        xsiManager = null;
    }

    public String getCurrentUsername() {
        return xsiRequestManager == null ? null : xsiRequestManager.getCredentials().getUserName();
    }

    public void setCallSettingsData(CallSettingsData data) {
        callSettingsData = data;
    }

    public CallSettingsData getCachedCallSettingsData() {
        return callSettingsData;
    }

    /** The call settings, read from the server when none are cached. */
    public CallSettingsData getCallSettingsData() {
        // A failed read is logged and leaves the cache empty, so the next call asks the server
        // again. Without a session it returns whatever is cached, possibly null.
        if (callSettingsData == null && xsiRequestManager != null) {
            try {
                callSettingsData = xsiRequestManager.getCallSettings();
            } catch (XsiException e) {
                Logger.error(TAG, "Can't read call settings", e);
            }
        }
        return callSettingsData;
    }

    /** The device's push token, as the push service stored it. */
    public String getCallPushToken() {
        return PreferenceStore.getSecureString("KEY_GCM_TOKEN", null);
    }

    public boolean arePNConnected() {
        return pnConnected;
    }

    public void onPNRegisterSuccesfull() {
        pnConnected = true;
    }

    public void onPNRegisterFailed() {
        pnConnected = false;
    }

    public boolean hasXSIRequestManager() {
        return xsiRequestManager != null;
    }

    void setConferenceDataProvider(IConferenceDataProvider provider) {
        conferenceDataProvider = provider;
    }

    @Override
    public void setColorProvider(ColorProvider colorProvider) {
        this.colorProvider = colorProvider;
    }

    public ColorProvider getColorProvider() {
        return colorProvider;
    }

    /** The activity that call notifications open. */
    public Class<?> getHomeActivity() {
        return homeActivity;
    }

    @Override
    public boolean isTablet() {
        return context.getResources().getBoolean(org.belrito.app.common.R.bool.isTablet);
    }

    /**
     * Places a call on the engine. A number with no conference data is resolved through the
     * conference data provider. A call to a UVS room needs the UVS licence for its kind (video or
     * voice), any other call the device licence; without it the call is refused and null returned.
     */
    public Call makeCall(String address, boolean video, ConferenceData conferenceData) {
        // The provider gets only the number; room id and pin are passed as null.
        if (conferenceData == null && conferenceDataProvider != null) {
            conferenceData = conferenceDataProvider.getConferenceData(address, null, null);
        }
        String type = conferenceData == null ? null : conferenceData.getType();
        boolean uvs = "UVS".equals(type);
        // Example: a video call whose conference type is "UVS" needs uvsVideoLicensed, and a voice
        // call with no conference data needs audioLicensed. The type match is case-exact.
        boolean licensed = video ? (uvs ? uvsVideoLicensed : videoLicensed) : (uvs ? uvsAudioLicensed : audioLicensed);
        if (!licensed) {
            Logger.warn(TAG, "No licence for a " + (video ? "video" : "voice") + " call to " + address);
            return null;
        }
        // Without a delegate, the address itself is shown as the name.
        String name = delegate == null ? address : delegate.getDisplayName(address);
        // Meet-me calls use the device licence but still count as room calls, so getRoomCallName
        // gives them the configured room name.
        Call call = new Call(SipEngine.get().call(address, video), name, uvs || "Meet-me".equals(type));
        // The lock covers only the list change; listeners are notified after it is released.
        synchronized (calls) {
            calls.add(call);
        }
        onCallsChanged(call);
        return call;
    }

    @Override
    public void endCall(String callId) {
        // The engine hangs up first. The list entry is then found by id, and the last match wins
        // because the loop does not stop early.
        SipEngine.get().hangUp(callId);
        Call ended = null;
        synchronized (calls) {
            for (Call call : calls) {
                if (call.getId().equals(callId)) {
                    ended = call;
                }
            }
            calls.remove(ended);
        }
        onCallsChanged(ended);
    }

    private void onCallsChanged(Call call) {
        if (loggingEnabled) {
            Logger.d(TAG, "Calls changed: " + call.getId());
        }
        // Communication listeners see the changed call, then active-call listeners are told to
        // read the list again, and then the delegate gets a fresh copy of all calls.
        for (CommunicationEventsListener listener : communicationListeners) {
            listener.onCallStateChanged(call);
        }
        for (ActiveCallsUpdateListener listener : activeCallsListeners) {
            listener.onActiveCallsUpdated();
        }
        if (delegate != null) {
            delegate.onCallsChanged(getAllCalls());
        }
    }

    @Override
    public List<Call> getAllCalls() {
        synchronized (calls) {
            // A copy, so callers can iterate it while calls are placed or ended.
            return new ArrayList<>(calls);
        }
    }

    @Override
    public Call getCurrentCall() {
        synchronized (calls) {
            return calls.isEmpty() ? null : calls.get(calls.size() - 1);
        }
    }

    @Override
    public ICallRequestMode getChooserMode() {
        // The current call doubles as the request mode, so the chooser reads 1 or 2 from it, or
        // gets null when no call is up.
        return getCurrentCall();
    }

    @Override
    public void sendDTMF(char digit) {
        Call call = getCurrentCall();
        if (call != null) {
            // A digit typed with no call up is dropped.
            SipEngine.get().sendDtmf(call.getId(), digit);
        }
    }

    /** The name of the user's room for a call to a room, else null. */
    public String getRoomCallName(Call call) {
        return call.isRoomCall() && ucConfiguration != null ? ucConfiguration.getRoomName() : null;
    }

    @Override
    public boolean isNativeCallInProgress() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Ringing or off-hook counts as a phone call in progress. Without permission to read
            // the phone state, the answer is false.
            return telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } catch (SecurityException e) {
            return false;
        }
    }

    @Override
    public SipConnectionManager getSipConnectionManager() {
        return sipConnectionManager;
    }

    /** In the background with push on, SIP stays registered only while a call is up. */
    @Override
    public void notifyApplicationOnBackground() {
        // The check runs on a copy of the list. With push off, or with any call up, SIP stays
        // registered.
        if (pushEnabled && getAllCalls().isEmpty()) {
            sipConnectionManager.unregister();
        }
    }

    @Override
    public AppNotificationManager getAppNotificationManager() {
        return appNotificationManager;
    }

    @Override
    public void setCommunicationEventsListener(CommunicationEventsListener listener) {
        // Listeners are added without a duplicate check, so one added twice is told twice.
        communicationListeners.add(listener);
    }

    @Override
    public void removeCommunicationEventsListener(CommunicationEventsListener listener) {
        communicationListeners.remove(listener);
    }

    public void addActiveCallsUpdateListener(ActiveCallsUpdateListener listener) {
        activeCallsListeners.add(listener);
    }

    public void removeActiveCallsUpdateListener(ActiveCallsUpdateListener listener) {
        activeCallsListeners.remove(listener);
    }

    /** The unread voice mails as the XSI server counts them; 0 without a session. */
    @Override
    public int getVMCount() {
        try {
            // The summary's "newVM" entry is parsed with 0 as the fallback, and a failed XSI read
            // also gives 0.
            return xsiRequestManager == null ? 0
                    : AppUtils.parseInt(xsiRequestManager.getVoiceMessageSummary().get("newVM"), 0);
        } catch (XsiException e) {
            Logger.error(TAG, "Can't read the voice mails", e);
            return 0;
        }
    }

    /** The missed calls in the XSI call log since the call history was last seen; 0 without a session. */
    @Override
    public int getNewMissedCallsCount() {
        int missed = 0;
        // MISSED_CALLS_SEEN holds milliseconds comparable to Date.getTime, and its default of 0
        // counts every missed call in the log. Only entries strictly later count, so a call logged
        // at exactly that time is treated as already seen.
        long seen = PreferenceStore.getLong("MISSED_CALLS_SEEN", 0);
        try {
            if (xsiRequestManager != null) {
                for (CallLogInfo log : xsiRequestManager.getCallLogs()) {
                    missed += log.isMissed() && log.getDate().getTime() > seen ? 1 : 0;
                }
            }
        } catch (XsiException e) {
            Logger.error(TAG, "Can't read the call logs", e);
        }
        return missed;
    }

    /** Call events are logged while logging is on. */
    @Override
    public void setLoggingInfo(boolean enabled, boolean writeToFile, String directory, String version) {
        // loggingEnabled gates only the per-change debug line in onCallsChanged.
        loggingEnabled = enabled;
        Logger.info(TAG, "Calling module " + version + " logging " + (enabled ? "on" : "off")
                + (writeToFile ? " to " + directory : ""));
    }
}
