/*
 * Coordinates the app's calling layer through a singleton that is created lazily. The first
 * getInstance builds the call controller, setConfig gives it configuration XML and licence flags,
 * and the XSI request manager and SIP registration are kept in step with that configuration. A
 * weakly referenced FragmentActivity is the UI target: call dialogs, call bars, badges and
 * home-screen actions are posted to it with runOnUiThread, and the methods that start calls by
 * address or conference number first check that it is alive and connected. Several pieces of state
 * are shared across methods: the static initialized flag, the XSI-call flag that holds back XSI
 * recreation, meet-me bridges and UVS info used to classify conference numbers, and voice-mail and
 * missed-call counts. The expected order is setActivity before any UI or call method, then
 * setConfig, and finally signOut or clearSession for teardown.
 */
package org.belrito.iris.calling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.activity.CallUiHelper;
import com.belrito.android.common.activity.helper.ActivityHelper;
import com.belrito.android.common.activity.helper.UiHelper;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CallingModule;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.calls.controller.ICallController;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.state.ConnectionState;
import com.belrito.android.common.config.UCConfiguration;
import com.belrito.android.common.notification.AppNotificationListener;
import com.belrito.android.logging.Logger;
import com.belrito.android.phone.PhoneNumbers;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.SignOutListener;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.conference.Bridge;
import com.belrito.android.xsilibrary.conference.BridgeData;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.RemoteOfficeData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.UvsInfo;
import com.belrito.android.xsilibrary.directory.ContactInfo;
import com.belrito.android.xsilibrary.directory.DirectorySearchListener;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.tconnect.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.calling.dialog.CallDialogFragment;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.dialer.BaseDialogFragment;
import org.belrito.iris.dialer.BaseFragment;
import org.belrito.iris.dialer.DialPadDialogFragment;
import org.belrito.iris.contacts.CallerIdCache;
import org.belrito.iris.contacts.ConnectionManager;
import org.belrito.iris.contacts.PermissionHelper;
import org.belrito.iris.contacts.UserProfileManager;
import org.belrito.iris.util.LicenseManager;
import org.belrito.iris.util.PreferenceStore;
import org.belrito.iris.util.AppUtils;

/**
 * This is Initializer class for Calling Module
 */
public class CallingModuleManager {
    /**
     * Static, so isInitialized() can read it without an instance. It is set after the first
     * controller configure() in applyConfiguration and reset only by signOut(true). While it is
     * true, applyConfiguration takes the update path instead of configure().
     */
    private static boolean initialized = false;

    /**
     * Built by getInstance() with the application context. signOut(true) sets it to null, so the
     * next getInstance() builds a fresh manager and a fresh call controller.
     */
    private static CallingModuleManager instance;
    private final String tag = "CallingModuleManager";
    /**
     * Stores the activity instance used to show the call UI
     */
    private WeakReference<FragmentActivity> activityRef;

    /**
     * Created in the constructor by CallingModule.init and set to null by signOut(true). Some
     * methods guard it with a null check; others cast it to CallController to reach members that
     * are not on ICallController.
     */
    private ICallController callController;

    /**
     * Configuration XML string
     */
    private String configXml;

    /**
     * UserProfile object
     */
    private UserProfileData userProfile;

    /**
     * setActivity replaces it for each new activity, after removing the previous helper from the
     * controller's active-calls listeners. getCallUiHelper creates it on demand if setActivity has
     * not run.
     */
    private CallUiHelper activeCallsListener;

    /**
     * @param callInProgress
     *            the callInProgress to set
     */
    public void setCallInProgress(boolean callInProgress) {
        // Compared before assignment so the home screen is refreshed only on a real change. For
        // example, setting true while already true posts nothing.
        boolean notify = callInProgress != this.callInProgress;
        this.callInProgress = callInProgress;
        // The flag is stored even when the activity is gone; only the UI refresh is skipped in
        // that case.
        if (!isActivityGone() && notify) {
            final FragmentActivity activity = activityRef.get();
            if (activity instanceof HomeScreenActivity) {
                // runOnUiThread runs the refresh at once when already on the UI thread and queues
                // it otherwise, so this setter can be called from any thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((HomeScreenActivity) activity).updateCallState();
                        ((HomeScreenActivity) activity).refreshToolbar();
                    }
                });
            }
        }
    }

    /**
     * @return the callInProgress
     */
    public boolean isCallInProgress() {
        return callInProgress;
    }

    /**
     * Flag to specify voice call in progress
     */
    private boolean callInProgress;

    /**
     * Flag to specify call is initiated from XSI
     */
    private boolean xsiCallInProgress;


    /**
     * Holds the dialog last looked up or created by showVoiceCallDialog or showVideoCallDialog,
     * and dismissCallDialog uses it. Every read and write happens inside runnables posted to the
     * UI thread.
     */
    private CallDialogFragment callDialog;
    /**
     * Listen event for Communication Events
     */
    private AppNotificationListener communicationListener;
    /**
     * Built for each activity in setActivity. The make*Call methods and makeVoiceMailCall dial
     * through it, so setActivity must run before any call is placed.
     */
    private CallHelper callHelper;
    /**
     * voiceMailCount is set by notification callbacks, setVoiceMailCount and VoiceMailFetchTask.
     * missedCallCount is set only by the missed-call callbacks. clearSession resets voiceMailCount
     * but not missedCallCount.
     */
    private int voiceMailCount = 0, missedCallCount = 0;
    private UiHelper uiHelper;
    private XsiRequestManager xsiRequestManager;
    /**
     * Set by setConfigAndInit only when the configured room type is meet-me, and cleared by
     * signOut. isCallAvailable and isVideoCallAvailable treat null as meaning no meet-me calling.
     */
    private BridgeData meetMeBridge;
    private ActivityHelper activityHelper;
    /**
     * Meet-me bridges fetched from the XSI session by loadBridges, only when the server version
     * check passes. If that request throws, the previous list is kept.
     */
    private ArrayList<Bridge> bridges;
    /**
     * Fetched by loadBridges only for users with a device audio or video licence. buildCallData
     * uses it to recognise UVS numbers and extensions.
     */
    private UvsInfo uvsInfo;
    private Context context;
    /**
     * Loaded on first use by getMobileIdentityName. DualPersonaTask sets it to null before
     * querying so that the identities are fetched again.
     */
    private List<MobileIdentity> mobileIdentities;
    /**
     * Wall-clock milliseconds of the last non-null voice-mail summary. refreshVoiceMail fetches
     * again only once deltaTime has passed since then; zero makes a fetch due at once.
     */
    private long lastVoiceMailFetchTime;
    /**
     * Only one fetch is kept. A new refreshVoiceMail cancels the running task before starting
     * another, and endAllCalls also cancels it.
     */
    private AsyncTask<Void, Void, HashMap<String, String>> voiceMailTask;
    /**
     * The same provider is given to CallingModule.init and used by the two conference call methods
     * to build the data they dial.
     */
    private ConferenceDataProvider conferenceDataProvider;

    // Shows the call UI when a native call is in progress but no XSI call arrives in time
    private CallUiWatchdog callUiWatchdog;

    /**
     * Add Listener for CommunicationEvents
     *
     * @param commEventListener
     */
    public void addCommunicationEventsListener(CommunicationEventsListener commEventListener) {
        // With no controller, for example after signOut(true), the listener is dropped without any
        // error.
        if (callController != null) {
            callController.setCommunicationEventsListener(commEventListener);
        }
    }

    /**
     * Remove Listener for CommunicationEvents
     *
     * @param commEventListener
     */
    public void removeCommunicationEventsListener(CommunicationEventsListener commEventListener) {
        if (callController != null) {
            callController.removeCommunicationEventsListener(commEventListener);
        }
    }

    /**
     * Does nothing but log when no config XML is held. If a session is stored but call settings
     * are not yet in memory, settings and config are restored on a worker thread before being
     * applied. Otherwise the held XML is applied at once, with the recreateXsi argument to
     * applyConfiguration derived from whether that XML is non-empty.
     */
    private void startCallController(boolean recreateXsi, boolean doSipInit) {
        if (TextUtils.isEmpty(configXml)) {
            Logger.d(tag, "No Config xml");
        } else {
            // Both conditions must hold. A stored session whose call settings are already loaded
            // skips the restore and applies directly.
            boolean restoreSession = org.belrito.iris.util.SessionStore.hasStoredSession() &&
                    UserProfileManager.getInstance().getCallSettingsData() == null;

            if (restoreSession) {
                initCallSettingsAsync(recreateXsi, doSipInit);
            } else {
                applyConfiguration(!TextUtils.isEmpty(configXml), doSipInit, configXml);
            }
        }
    }

    /**
     * Initialize the callController - Singleton class
     */
    private CallingModuleManager(Context context) {
        // The listener is created before the controller exists and is registered later, in
        // registerNotifications, on the first applyConfiguration. Each callback reads the current
        // count from the controller and then refreshes the matching home-screen badge.
        communicationListener = new AppNotificationListener() {
            @Override
            public void onVoiceMailArrived(int count) {
                Logger.d(tag, "on voice mail Arrived");
                if (callController != null) {
                    voiceMailCount = callController.getVMCount();
                    refreshVoiceMailUi();
                }
            }

            @Override
            public void onVoiceMailRead() {
                Logger.d(tag, "on voice mail read");
                if (callController != null) {
                    voiceMailCount = callController.getVMCount();
                    refreshVoiceMailUi();
                }
            }

            @Override
            public void onMissedCallArrived() {
                Logger.d(tag, "on miss call notification Arrived");
                missedCallCount = callController.getNewMissedCallsCount();
                refreshMissedCallUi();
            }

            @Override
            public void onMissedCallRead() {
                Logger.d(tag, "on miss call read notification Arrived");
                missedCallCount = callController.getNewMissedCallsCount();
                refreshMissedCallUi();
            }
        };
        // Application context from getInstance. It is used for resources, the XSI manager and
        // local broadcasts, so no activity is held strongly here.
        this.context = context;

        conferenceDataProvider = new ConferenceDataProvider(this.context);
        // The controller must exist before startCallController runs, because applyConfiguration
        // calls into it and reads isTablet().
        callController = CallingModule.init(context, conferenceDataProvider);
        callController.setColorProvider(new org.belrito.iris.util.AppColorProvider());
        startCallController(false, false);
    }

    /**
     * Applies with null XML. On the first call this configures the controller with no XML. Later
     * calls take the update path with SIP initialisation requested and push the held configXml
     * field.
     */
    public void initialize() {
        applyConfiguration(false, true, null);
    }

    /**
     * Restores call settings on a worker thread. The stored config XML is read only when settings
     * loaded and a licence type exists, then the store's keys are released. applyConfiguration is
     * posted to the main looper, so the controller is configured on the UI thread. If anything is
     * missing, null XML is applied.
     */
    private void initCallSettingsAsync(boolean recreateXsi, boolean doSipInit) {
        Thread initThread = new Thread() {
            @Override
            public void run() {
                Logger.d(tag, "start decrypt call settings");
                String tempConfigXML = null;
                CallSettingsData callSettingsData = org.belrito.iris.util.SessionStore.loadCallSettings();
                // A null result is stored too. applyConfiguration then skips the licence checks
                // and leaves every licence flag true.
                UserProfileManager.getInstance().setCallSettingsData(callSettingsData);
                if (callSettingsData != null) {
                    Logger.d(tag, "start init call settings data");
                    // The config XML is read only when a licence type exists for this device
                    // class, tablet or phone.
                    String licenseType = LicenseManager.getInstance().getLicenseType(callController.isTablet());
                    if (licenseType != null) {
                        Logger.d(tag, "start decrypt config");
                        tempConfigXML = org.belrito.iris.util.SessionStore.loadConfigXml();
                        Logger.d(tag, "end decrypt config");
                    }
                }
                // Runs whether or not settings and config were found, so the keys are always
                // released before the apply is posted.
                org.belrito.iris.util.SessionStore.releaseKeys();
                final String finalTempConfigXML = tempConfigXML;
                // Moves the apply to the main thread. The restored XML is passed as an argument
                // and is not stored in the configXml field.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        applyConfiguration(!TextUtils.isEmpty(finalTempConfigXML), doSipInit, finalTempConfigXML);
                    }
                });

            }
        };
        initThread.start();
    }

    /**
     * Reapplies the held XML with XSI recreation and SIP initialisation requested. With no XML
     * held it does nothing.
     */
    public void reinitialize() {
        if (!TextUtils.isEmpty(configXml)) {
            Logger.d(tag, "ReInitialize");
            applyConfiguration(true, true, configXml);
        }
    }

    /**
     * Licence flags start as true and are narrowed only when call settings exist. The first call
     * configures the controller, registers for notifications, applies log settings and sets
     * initialized. Later calls may recreate the XSI managers, push the held configXml and flags
     * with updateConfiguration, and initialise SIP. Either way, SIP registration then starts when
     * settings and SIP settings exist.
     */
    private void applyConfiguration(boolean recreateXsi, boolean doSipInit, String tempConfigXML) {
        CallSettingsData callSettingsData = UserProfileManager.getInstance().getCallSettingsData();
        boolean isUVSVideoLicensed = true;
        boolean isUVSAudioLicensed = true;
        boolean isVideoLicensed = true;
        boolean isAudioLicensed = true;
        if (callSettingsData != null) {
            String strUVSlicenseType = LicenseManager.getInstance().getUvsLicenseType();
            String strlicenseType = LicenseManager.getInstance().getLicenseType(callController.isTablet());
            // Case-insensitive. "Collaborate-Video" makes both UVS flags true, "Collaborate-Audio"
            // makes video false and audio true, and any other value makes both false.
            isUVSVideoLicensed = strUVSlicenseType.equalsIgnoreCase("Collaborate-Video");
            if (!isUVSVideoLicensed) {
                isUVSAudioLicensed = strUVSlicenseType.equalsIgnoreCase("Collaborate-Audio");
            } else {
                isUVSAudioLicensed = true;
            }
            // The same pattern for the device licence. The video licence string implies audio too;
            // otherwise audio is true only for the audio licence string.
            isVideoLicensed = "broadtouch business communicator mobile - video".equalsIgnoreCase(strlicenseType);
            if (!isVideoLicensed) {
                isAudioLicensed = "broadtouch business communicator mobile - audio".equalsIgnoreCase(strlicenseType);
            } else {
                isAudioLicensed = true;
            }
        }
        if (!initialized) {
            XsiRequestManager xsiRequestManager = getRequestManager();
            // Receives the XML passed in, not the configXml field, with the four licence flags and
            // the ignoreRemoteOffice resource. It also gets a fresh delegate, the XSI manager
            // (which may be null when no user name is stored) and HomeScreenActivity as the class
            // to open.
            callController.configure(tempConfigXML, isVideoLicensed, isUVSVideoLicensed, isAudioLicensed, isUVSAudioLicensed, true, context.getResources().getBoolean(R.bool.ignoreRemoteOffice), new CallingModuleDelegate(),
                    xsiRequestManager, HomeScreenActivity.class);
            // Registered only on this first-time path, so the listener is added once per
            // initialized cycle. signOut(true) removes it and resets initialized, which lets the
            // next configure register it again.
            registerNotifications();
            // the calls missed and not yet seen are counted once the session starts
            new Thread(callController.getAppNotificationManager()::notifyMissedCallArrived).start();
            // Log settings are applied only on first configuration, after the controller has been
            // configured.
            org.belrito.iris.logging.LogSettings.getInstance(context).apply();
            initialized = true;
        } else {
            // XSI managers are rebuilt when the controller has none, or when recreation is
            // requested and no XSI call is active. For example, reinitialize during an XSI call
            // keeps the existing managers unless the controller has none.
            if (!((CallController) callController).hasXSIRequestManager() || (recreateXsi && !this.xsiCallInProgress)) {
                XsiRequestManager xsiRequestManager = getRequestManager();
                if (xsiRequestManager != null) {
                    callController.recreateXsiManagers(xsiRequestManager);
                    // A watchdog that is sleeping (TIMED_WAITING) is told to stop. It leaves its
                    // loop at the next wake-up but still makes its final check before clearing
                    // itself.
                    if (callUiWatchdog != null && callUiWatchdog.getState() == Thread.State.TIMED_WAITING) {
                        callUiWatchdog.cancelled = true;
                    }
                }
            }
            // The configXml field is pushed here, not tempConfigXML, so on the restore path the
            // controller receives whatever XML the field holds.
            callController.updateConfiguration(configXml, isVideoLicensed, isUVSVideoLicensed, isAudioLicensed, isUVSAudioLicensed);
            boolean callVoiceMailDisabled = context.getResources().getBoolean(R.bool.callvoicemaildisabled);
            // && binds tighter than ||. SIP is initialised when doSipInit is true and either VoIP
            // mode is on, or the user has a voice-mail licence and voice mail is not disabled by
            // the resource.
            if (doSipInit && (isVoipMode() || LicenseManager.getInstance().hasVoiceMailLicense() && !callVoiceMailDisabled)) {
                Logger.d(tag, "Do SIP Initialization");
                callController.getSipConnectionManager().initialize(configXml);
            }
        }
        // Registration runs on its own thread through startSipRegistration. It happens after
        // either branch, but only with call settings and SIP settings present.
        if (callSettingsData != null && CallController.getInstance().getUCConfiguration().getSipSettings() != null)
            startSipRegistration();

        UCConfiguration config = CallController.getInstance().getUCConfiguration();
        if (config != null) {
            Logger.d(tag, "VoIP over cellular state " + config.getVoipOverCellularState());
            Logger.d(tag, "VoIP over cellular network enabled " + ConnectionState.isVoipOverCellularEnabled());
        }
    }


    /**
     * Double-checked creation under the XsiRequestManager class lock. It can still return null,
     * because createXsiRequestManager builds nothing when no user name is stored; the update path
     * in applyConfiguration checks for that.
     */
    public XsiRequestManager getRequestManager() {
        if (xsiRequestManager == null) {
            synchronized (XsiRequestManager.class) {
                if (xsiRequestManager == null) {
                    createXsiRequestManager();
                }
            }
        }
        return xsiRequestManager;
    }

    /**
     * Always attempts a fresh manager, then hands the field to the controller. If no user name is
     * stored, the field keeps its previous value and that value is passed on.
     */
    public void recreateXsiRequestManager() {
        createXsiRequestManager();
        // recreating all XsiManagers
        callController.recreateXsiManagers(xsiRequestManager);
    }

    /**
     * Server address and action path come from preferences and default to empty strings.
     */
    private void createXsiRequestManager() {
        String xsiServerURL = PreferenceStore.getString("uServerAdd", "");
        String actionsPath = PreferenceStore.getString("uAction", "");

        XsiCredentials xsiCredentials = buildXsiCredentials(xsiServerURL, actionsPath);
        // An empty stored user name leaves the field untouched, so no manager exists until
        // credentials are saved.
        if (!TextUtils.isEmpty(xsiCredentials.getUserName())) {
            xsiRequestManager = new XsiRequestManager(context, xsiCredentials, createSignOutListener(), AppUtils.getUserAgent());
        }
    }

    /**
     * A missing password becomes an empty string, and the token type defaults to -1 when none is
     * stored.
     */
    private XsiCredentials buildXsiCredentials(String server, String actionsPath) {
        String password = PreferenceStore.getPassword();
        if (password == null) {
            password = "";
        }

        int tokenType = PreferenceStore.getInt("uTokenType", -1);
        return new XsiCredentials(PreferenceStore.getString("uName", ""),
                password,
                tokenType,
                server,
                actionsPath,
                false);
    }

    /**
     * Static, so the listener holds no manager reference. An XSI sign-out becomes a local
     * broadcast with action connect.app.SIGN_OUT on the application context, handled by any
     * registered local receiver.
     */
    public static SignOutListener createSignOutListener() {
        return new SignOutListener() {
            @Override
            public void onSignOut() {
                LocalBroadcastManager.getInstance(AppUtils.getAppContext()).sendBroadcast(new Intent("connect.app.SIGN_OUT"));
            }
        };
    }

    /**
     * Get the instance for this class
     *
     * @return CallingModuleManager object
     */
    public static CallingModuleManager getInstance() {
        // Built on first use without locking. signOut(true) clears it, so a later call starts a
        // new controller through the constructor.
        if (instance == null) {
            instance = new CallingModuleManager(AppUtils.getAppContext());
        }
        return instance;
    }

    /**
     * Set the activity used to handle the call UI
     *
     * @param activity
     */
    public void setActivity(FragmentActivity activity) {
        // Only a weak reference is kept, so a destroyed activity can be collected. isActivityGone
        // reports that case.
        activityRef = new WeakReference<FragmentActivity>(activity);
        // The previous helper is removed from the controller's active-calls listeners before a new
        // one is built for this activity.
        if (activeCallsListener != null) {
            ((CallController) callController).removeActiveCallsUpdateListener(activeCallsListener);
        }
        callHelper = new CallHelper(activity);
        activeCallsListener = new CallUiHelper(activity);
    }

    /**
     * return the activity instance
     *
     * @return the current activity
     */
    public Activity getActivity() {
        // Requires setActivity to have run. Returns null once the activity has been collected.
        return activityRef.get();
    }


    public boolean hasConfig() {
        return !TextUtils.isEmpty(configXml);
    }

    /**
     * Initialize the call controller
     */
    public void setConfig(String configXMLStr) {
        // Same as setConfigAndInit with SIP initialisation requested.
        setConfigAndInit(configXMLStr, true);
    }

    /**
     * Stores the XML and reruns controller start-up. It then reloads bridges and UVS info through
     * the XSI session on the calling thread, and builds the meet-me bridge when the configured
     * room type is meet-me in any case.
     */
    public void setConfigAndInit(String configXMLStr, boolean doSipInit) {
        // No XSI recreation while an XSI call is active, so that call keeps its XSI managers.
        boolean recreateXsi = true;
        if (this.xsiCallInProgress) {
            recreateXsi = false;
        }
        configXml = configXMLStr;
        Logger.d(tag, "XSI-Call-In-Progress" + recreateXsi);

        startCallController(recreateXsi, doSipInit);
        // On the restore path applyConfiguration has only been posted to the main looper, so the
        // configuration read here may not yet reflect configXml.
        UCConfiguration config = CallController.getInstance().getUCConfiguration();
        String roomType = config.getRoomType();
        loadBridges();
        // Only a meet-me room builds meetMeBridge. Other room types leave any earlier value in
        // place.
        if (!TextUtils.isEmpty(roomType) && roomType.equalsIgnoreCase("meet-me")) {
            meetMeBridge = createBridgeData(config.getRoomName(), config.getBridgeId());
        }
    }

    /**
     * Null unless the room type is meet-me and an active bridge was found when the config was set.
     */
    public BridgeData getMeetMeBridge() {
        return meetMeBridge;
    }

    /**
     * Starts SIP when not in VoIP mode and refreshes the active calls
     */
    public void resumeSip() {
        // SIP is initialised with the held XML only when VoIP mode is off. Active calls are
        // refreshed in both modes whenever a UI helper exists.
        boolean isMoveCallEnabled = !(getInstance().isVoipMode());
        if (isMoveCallEnabled) {
            callController.getSipConnectionManager().initialize(configXml);
        }
        if (activeCallsListener != null) {
            activeCallsListener.refreshCalls();
        }
    }

    public ICallController getCallController() {
        return callController;
    }

    /**
     * @param userProfileData the userProfile to set
     */
    public void setUserProfile(UserProfileData userProfileData) {
        this.userProfile = userProfileData;
    }

    /**
     * @return the userProfile
     */
    public UserProfileData getUserProfile() {
        return userProfile;
    }

    /**
     * Marks an XSI call as in progress before any UI work. This keeps applyConfiguration from
     * recreating XSI managers and lets a running watchdog leave its loop. Unlike the video path,
     * an existing dialog under the tag is reused whatever its type.
     */
    public void showVoiceCallDialog() {
        xsiCallInProgress = true;
        final FragmentActivity activity = activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Looked up by tag so a dialog that survived recreation or an earlier call is
                    // reused instead of stacked.
                    callDialog = (CallDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(
                            "calldialogfragment");
                    Bundle args = new Bundle();

                    // Arguments are set only on a new dialog, with CALL_TYPE 1. A reused dialog
                    // keeps its original arguments.
                    if (callDialog == null) {
                        callDialog = new CallDialogFragment();
                        args.putInt("CALL_TYPE",
                                1);
                        callDialog.setArguments(args);
                    }
                    List<Fragment> fragmentList = activity.getSupportFragmentManager().getFragments();
                    for (Fragment fragment : fragmentList) {
                        if (fragment instanceof BaseDialogFragment) {
                        }
                    }
                    // A dialog that is already showing just gets show() again. Only a fragment
                    // that is not visible is shown through the fragment manager under the
                    // calldialogfragment tag.
                    if (callDialog.getDialog() != null
                            && callDialog.getDialog().isShowing()) {
                        callDialog.getDialog().show();
                    } else if (!callDialog.isVisible()) {
                        callDialog.show(activity.getSupportFragmentManager(), "calldialogfragment");
                        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
                        // Pending transactions are run at once on phones, and on tablets only when
                        // no CommonDialogFragment is present, so the dialog is attached before
                        // this runnable returns.
                        if (!activity.getResources().getBoolean(R.bool.isTablet) || fragment == null) {
                            activity.getSupportFragmentManager().executePendingTransactions();
                        }
                    }
                }
            });
        }
    }

    /**
     * A voice dialog found under the tag is dismissed and replaced by a new one with CALL_TYPE 2,
     * while an existing video dialog is reused. The dialog is added with an explicit transaction,
     * and xsiCallInProgress is not changed here.
     */
    public void showVideoCallDialog() {
        final FragmentActivity activity = activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callDialog = (CallDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(
                            "calldialogfragment");

                    if (callDialog != null && callDialog.isVoiceCall()) {
                        // Allows the dismissal even after the activity has saved its state. The
                        // field is then set to null so a new dialog is built below.
                        callDialog.dismissAllowingStateLoss();
                        callDialog = null;
                    }

                    Bundle args = new Bundle();

                    if (callDialog == null) {
                        callDialog = new CallDialogFragment();
                        args.putInt("CALL_TYPE",
                                2);
                        callDialog.setArguments(args);
                    }
                    List<Fragment> fragmentList = activity.getSupportFragmentManager().getFragments();
                    for (Fragment fragment : fragmentList) {
                        if (fragment instanceof BaseDialogFragment) {
                        }
                    }
                    if (callDialog.getDialog() != null
                            && callDialog.getDialog().isShowing()) {
                        callDialog.getDialog().show();
                    } else if (!callDialog.isVisible()) {
                        // A plain add-and-commit of the dialog fragment under the same tag that
                        // showVoiceCallDialog uses, so later lookups by tag find it.
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.add(callDialog, "calldialogfragment");
                        transaction.commit();
                        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
                        if (!activity.getResources().getBoolean(R.bool.isTablet) || fragment == null) {
                            activity.getSupportFragmentManager().executePendingTransactions();
                        }
                    }

                }
            });
        }
    }

    /**
     * The dial pad dialog is dismissed too, but only while a call dialog is held. The activity is
     * checked again inside the runnable because it may finish between posting and running.
     */
    public void dismissCallDialog() {
        if (!isActivityGone()) {
            final FragmentActivity activity = activityRef.get();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callDialog != null && !isActivityGone() && activity.getFragmentManager() != null) {
                            callDialog.dismissAllowingStateLoss();
                            DialPadDialogFragment dialog = (DialPadDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialPadDialogFragment");
                            if (dialog != null) {
                                dialog.dismissAllowingStateLoss();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Refreshes the call bar of dialog fragments found by walking the fragment tree, then hides
     * the home call bar. When the controller reports an empty call list the work is delayed 200 ms
     * through runDelayed; with calls present or a null list it is posted at once.
     */
    public void refreshHomeScreen() {
        if (!isActivityGone()) {
            final FragmentActivity activity = activityRef.get();
            if (activity instanceof HomeScreenActivity) {
                Runnable refreshUI = new Runnable() {
                    @Override
                    public void run() {
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        refreshCallBars(fragmentManager);
                        ((HomeScreenActivity) activity).hideCallBar();
                    }

                    // For each child: a dialog child is refreshed; for any other child, the
                    // parent, if it is a BaseFragment, has its child manager walked again. The
                    // fragment itself is then refreshed if it is a dialog, or walked if it is a
                    // BaseFragment. A dialog can therefore receive refreshCallBar more than once
                    // in a single pass.
                    public void refreshCallBars(FragmentManager fragmentManager) {
                        if (fragmentManager != null && fragmentManager.getFragments() != null) {
                            List<Fragment> fragments = fragmentManager.getFragments();
                            for (Fragment fragment : fragments) {
                                if (fragment != null) {
                                    List<Fragment> childFragments = fragment.getChildFragmentManager().getFragments();
                                    if (childFragments != null) {
                                        for (Fragment childFragment : childFragments) {
                                            if (childFragment instanceof BaseDialogFragment) {
                                                ((BaseDialogFragment) childFragment).refreshCallBar();
                                            } else if (fragment instanceof BaseFragment) {
                                                refreshCallBars(((BaseFragment) fragment).getChildFragmentManager());
                                            }
                                        }
                                    }
                                }
                                if (fragment instanceof BaseDialogFragment) {
                                    ((BaseDialogFragment) fragment).refreshCallBar();
                                } else if (fragment instanceof BaseFragment) {
                                    refreshCallBars(((BaseFragment) fragment).getChildFragmentManager());
                                }
                            }
                        }
                    }
                };
                if (getCallController() != null) {
                    List<Call> allCall = getCallController().getAllCalls();
                    // Example: after the last call ends getAllCalls returns an empty list, so the
                    // bars are refreshed 200 ms later instead of right away.
                    if (allCall != null && allCall.size() == 0) {
                        ((HomeScreenActivity) activity).runDelayed(refreshUI, 200);
                        return;
                    }
                }
                activity.runOnUiThread(refreshUI);
            }
        }
    }

    /**
     * According to the branding return only UVS server license configured or
     * not.
     *
     * @param uvslicense
     * @return true if the license is TRUE; else false
     */
    public boolean hasUvsLicense(String uvslicense) {
        boolean hasLicense = false;
        CallSettingsData callSettingsData = UserProfileManager.getInstance().getCallSettingsData();
        // False whenever call settings are absent, whatever licence type is stored. The type match
        // ignores case.
        if (callSettingsData != null) {
            String strUVSlicenseType = LicenseManager.getInstance().getUvsLicenseType();
            if (!TextUtils.isEmpty(strUVSlicenseType) && strUVSlicenseType.equalsIgnoreCase(uvslicense)) {
                hasLicense = true;
            }
        }
        return hasLicense;
    }

    /**
     * Case-insensitive match against the configured room type. Returns false for empty input, no
     * configuration, or no configured type.
     */
    public boolean isRoomType(String roomType) {
        boolean isRoomType = false;
        if (!TextUtils.isEmpty(roomType)) {
            UCConfiguration config = CallController.getInstance().getUCConfiguration();
            if (config != null) {
                String configRoomType = config.getRoomType();
                if (!TextUtils.isEmpty(configRoomType)) {
                    if (configRoomType.equalsIgnoreCase(roomType)) {
                        isRoomType = true;
                    }
                }
            }
        }
        return isRoomType;
    }

    /**
     * With UCaaS enabled, calling is always reported as available. Otherwise a meet-me room needs
     * a built bridge, and any other room needs a Collaborate-Audio or Collaborate-Video UVS
     * licence. Example: a meet-me room with meetMeBridge null gives false.
     */
    public boolean isCallAvailable() {
        boolean hasLicence = true;
        if (!AppUtils.isUcaasEnabled()) {
            if (isRoomType("meet-me")) {
                if (meetMeBridge == null) {
                    hasLicence = false;
                }
            } else {
                hasLicence = false;
                if (hasUvsLicense("Collaborate-Audio") || hasUvsLicense("Collaborate-Video")) {
                    hasLicence = true;
                }
            }
        }
        return hasLicence;
    }

    /**
     * Starts from false, so with UCaaS enabled video is reported unavailable. Otherwise a meet-me
     * room needs a bridge, and any other room needs the Collaborate-Video UVS licence
     * specifically.
     */
    public boolean isVideoCallAvailable() {
        boolean hasLicense = false;
        if (!AppUtils.isUcaasEnabled()) {
            if (isRoomType("meet-me")) {
                if (meetMeBridge != null) {
                    hasLicense = true;
                }
            } else {
                hasLicense = hasUvsLicense("Collaborate-Video");
            }
        }
        return hasLicense;
    }

    /**
     * False when no controller exists; otherwise the controller decides.
     */
    public boolean isAudioEnabled() {
        if (callController != null) {
            return callController.isAudioEnabled();
        }
        return false;
    }

    /**
     * With no current call this falls back to refreshHomeScreen, which hides the bar. The label is
     * the room call name, or the call's display name when that is empty. A held call shows the
     * on-hold text in place of the duration.
     */
    public void updateCallBar(String duration) {
        if (getCallController().getCurrentCall() == null) {
            refreshHomeScreen();
            return;
        }
        String name = ((CallController) getCallController())
                .getRoomCallName(getCallController().getCurrentCall());

        if (TextUtils.isEmpty(name)) {
            name = getCallController().getCurrentCall().getDisplayName();
        }

        if (getCallController().getCurrentCall().isOnHold()) {
            duration = AppUtils.getAppContext().getString(R.string.onhold_uppercase);
        }

        // The callbar_format resource receives the name first and the duration second. Example:
        // name Alice and duration 01:23 fill the two placeholders in that order.
        final String notificationText = String.format(
                context.getString(R.string.callbar_format),
                name, duration);

        final FragmentActivity activity = activityRef.get();
        // Only a HomeScreenActivity shows a call bar. For any other activity nothing is posted.
        if (activity instanceof HomeScreenActivity) {
            Runnable refreshUI = new Runnable() {

                @Override
                public void run() {
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    updateCallBars(fragmentManager, notificationText);
                    ((HomeScreenActivity) activity).showCallBar(notificationText);
                }

                // Same walk as refreshCallBars in refreshHomeScreen, passing the formatted text to
                // each dialog reached.
                public void updateCallBars(FragmentManager fragmentManager, String notificationText) {
                    if (fragmentManager != null && fragmentManager.getFragments() != null) {
                        List<Fragment> fragments = fragmentManager.getFragments();
                        for (Fragment fragment : fragments) {
                            if (fragment != null) {
                                List<Fragment> childFragments = fragment.getChildFragmentManager().getFragments();
                                if (childFragments != null) {
                                    for (Fragment childFragment : childFragments) {
                                        if (childFragment instanceof BaseDialogFragment) {
                                            ((BaseDialogFragment) childFragment).updateCallBar(notificationText);
                                        } else if (fragment instanceof BaseFragment) {
                                            updateCallBars(((BaseFragment) fragment).getChildFragmentManager(), notificationText);
                                        }
                                    }
                                }
                            }
                            if (fragment instanceof BaseDialogFragment) {
                                ((BaseDialogFragment) fragment).updateCallBar(notificationText);
                            } else if (fragment instanceof BaseFragment) {
                                updateCallBars(((BaseFragment) fragment).getChildFragmentManager(), notificationText);
                            }
                        }
                    }
                }
            };
            activity.runOnUiThread(refreshUI);
        }
    }

    /**
     * True when setActivity never ran, the activity has been collected, or it is finishing.
     */
    public boolean isActivityGone() {
        return this.activityRef == null
                || this.activityRef.get() == null
                || this.activityRef.get().isFinishing();
    }

    /**
     * Prefers the active bridge whose id equals the configured id. Otherwise it falls back to the
     * first active bridge, and returns null when none is active or no bridges were loaded.
     * Example: bridges [A inactive, B active] with configured id A gives B. The configured id must
     * be non-null once bridges exist.
     */
    private BridgeData createBridgeData(String roomName, String bridge) {
        BridgeData bridgeData = null;
        if (bridges != null) {
            Bridge bridgeSettings = null;
            for (Bridge br : bridges) {
                if (bridge.equals(br.getId()) && br.isActive()) {
                    bridgeSettings = br;
                    break;
                }
            }
            if (bridgeSettings == null) {
                for (Bridge br : bridges) {
                    if (br.isActive()) {
                        bridgeSettings = br;
                        break;
                    }
                }
                if (bridgeSettings == null) {
                    return bridgeData;
                }
            }
            bridgeData = UserProfileManager.getInstance().createBridgeData(bridgeSettings, roomName);
        }
        return bridgeData;
    }

    /**
     * Does nothing unless the server version check passes. Bridges and UVS info are requested
     * separately, so a failure fetching bridges still lets UVS info load.
     */
    public void loadBridges() {
        if (CallSettings.getInstance().isBroadWorksVersionAbove20()) {
            XsiRequestManager xsiManager = UserProfileManager.getInstance().getSession();
            try {
                bridges = xsiManager.getMeetMeBridges();
            } catch (XsiException e) {
                Logger.error(Logger.tagOf(CallingModuleManager.class), "", e);
            }
            // UVS info is fetched only for users with a device audio or video licence. Without
            // one, uvsInfo keeps any earlier value.
            if (getInstance().isAudioLicensed() || getInstance().isVideoLicensed()) {
                try {
                    uvsInfo = xsiManager.getUvsInfo();
                } catch (XsiException e) {
                    Logger.error(Logger.tagOf(CallingModuleManager.class), "", e);
                }
            }
        }
    }

    /**
     * Classifies a number. A match with the UVS phone number or extension gives type UVS. A match
     * with any meet-me bridge gives Meet-me with room and pin but no bridge id. Anything else
     * gives Other with the values given. An empty number returns an empty ConferenceData.
     */
    public ConferenceData buildCallData(String number, String roomId, String pin, String bridgeId) {

        ConferenceData conferenceData = new ConferenceData();
        if (!TextUtils.isEmpty(number)) {
            if (uvsInfo != null && (PhoneNumbers.isSameNumber(number, uvsInfo.getPhoneNumber()) || PhoneNumbers.isSameNumber(number, uvsInfo.getExtension()))) {
                conferenceData.setNumber(number);
                conferenceData.setType("UVS");

                // Example: dialling the UVS extension with an empty bridgeId uses the UVS bridge
                // id; a non-empty bridgeId overrides it.
                if (TextUtils.isEmpty(bridgeId)) {
                    conferenceData.setBridgeId(uvsInfo.getBridgeId());
                } else {
                    conferenceData.setBridgeId(bridgeId);
                }

                conferenceData.setRoomId(roomId);
            } else {
                if (bridges != null && !bridges.isEmpty()) {
                    for (Bridge meetMeData : bridges) {
                        if (meetMeData != null && (PhoneNumbers.isSameNumber(number, meetMeData.getPhoneNumber()) || PhoneNumbers.isSameNumber(number, meetMeData.getExtension()))) {
                            conferenceData.setNumber(number);
                            conferenceData.setType("Meet-me");
                            conferenceData.setRoomId(roomId);
                            // The pin is set only when non-empty, and the first matching bridge
                            // ends the search.
                            if (!TextUtils.isEmpty(pin)) {
                                conferenceData.setPin(pin);
                            }
                            return conferenceData;
                        }
                    }
                }
                conferenceData.setNumber(number);
                conferenceData.setType("Other");
                conferenceData.setBridgeId(bridgeId);
                conferenceData.setRoomId(roomId);
            }
        }
        return conferenceData;
    }


    /**
     * Does nothing unless the activity is alive and connected. The dialled number comes from the
     * provider's conference data, not from the number given.
     */
    public void makeVoiceConferenceCall(final String number, final String roomId,
                                        final String pin) {
        if (!isActivityGone() && ConnectionManager.getInstance().isConnected(activityRef.get())) {
            // The dial is wrapped in a callback passed to PermissionHelper.runWithCallPermissions
            // rather than run directly.
            PermissionHelper.runWithCallPermissions(activityRef.get(),
                    () -> {
                        ConferenceData conferenceData = conferenceDataProvider.getConferenceData(number,
                                roomId, pin);
                        callHelper.makeVoiceCall(conferenceData.getDialNumber(), conferenceData);
                    });
        }
    }


    /**
     * Same gates and provider lookup as makeVoiceConferenceCall, but dials through the video path.
     */
    public void makeVideoConferenceCall(final String number, final String roomId, final String pin) {
        if (!isActivityGone() && ConnectionManager.getInstance().isConnected(activityRef.get())) {
            PermissionHelper.runWithCallPermissions(activityRef.get(),
                    () -> {
                        ConferenceData conferenceData = conferenceDataProvider.getConferenceData(number,
                                roomId, pin);
                        callHelper.makeVideoCall(conferenceData.getDialNumber(), conferenceData);
                    });
        }
    }

    /**
     * Does nothing unless the activity is alive and connected. The address goes to the helper
     * unchanged inside the permission callback.
     */
    public void makeVoiceCall(final String peerAddress) {
        if (!isActivityGone() && ConnectionManager.getInstance().isConnected(activityRef.get())) {
            PermissionHelper.runWithCallPermissions(activityRef.get(), () -> callHelper.makeVoiceCall(peerAddress));
        }
    }

    /**
     * isVoiceCall true passes 1 and false passes 2 as the helper's call type.
     */
    public void makeUrlSchemeCall(final String peerAddress, final boolean isVoiceCall) {
        if (!isActivityGone() && ConnectionManager.getInstance().isConnected(activityRef.get())) {
            PermissionHelper.runWithCallPermissions(activityRef.get(),
                    () -> callHelper.makeUrlSchemeCall(peerAddress, isVoiceCall ? 1 : 2));
        }
    }

    /**
     * Does nothing unless the activity is alive and connected, like the voice variant.
     */
    public void makeVideoCall(final String peerAddress) {
        if (!isActivityGone() && ConnectionManager.getInstance().isConnected(activityRef.get())) {
            PermissionHelper.runWithCallPermissions(activityRef.get(), () -> callHelper.makeVideoCall(peerAddress));
        }
    }

    /**
     * @return the CallUiHelper
     */
    public CallUiHelper getCallUiHelper() {
        // Built on first use when setActivity has run. If the activity has since been collected,
        // the helper is built with null. Returns null if no activity was ever set.
        if (activeCallsListener == null) {
            if (activityRef != null) {
                activeCallsListener = new CallUiHelper(activityRef.get());
            }
        }
        return activeCallsListener;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Looks up a contact in this order: the local store by the full input; for input containing
     * '@', the user part if it looks like a global number; the local store by name; enterprise
     * search by number or IM id, whose result is cached; and finally the native caller-id cache.
     * The listener is called on the UI thread with a one-item list or null.
     */
    public void searchDirectory(final String number, final DirectorySearchListener directorySearchListener) {
        AsyncTask<String, Void, ContactInfo> task = new AsyncTask<String, Void, ContactInfo>() {

            @Override
            protected ContactInfo doInBackground(String... params) {
                ContactInfo contacts = null;
                Contact cacheContact = org.belrito.iris.contacts.ContactsManager.getInstance().getContactByNumber(params[0]);
                String phoneNumber = params[0];
                if (cacheContact != null) {
                    Logger.d(tag, "Contact is found in DB search");
                    contacts = org.belrito.iris.contacts.ContactsManager.getInstance().toContactInfo(cacheContact);
                } else {
                    // Example: the input sip:1234@domain starts after the four-character prefix
                    // and gives 1234; 1234@domain starts at 0 and also gives 1234.
                    int index = params[0].indexOf('@');
                    if (index != -1) {
                        int prefixIndex = params[0].indexOf("sip:");
                        int startIndex = prefixIndex == -1 ? 0 : prefixIndex + 4;
                        phoneNumber = params[0].substring(startIndex, index);
                        if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
                            cacheContact = org.belrito.iris.contacts.ContactsManager.getInstance().getContactByNumber(phoneNumber);
                            if (cacheContact != null) {
                                contacts = org.belrito.iris.contacts.ContactsManager.getInstance().toContactInfo(cacheContact);
                            }
                        }
                    }
                    if (contacts == null) {
                        // phoneNumber is still the whole input here when it contains no '@'.
                        cacheContact = org.belrito.iris.contacts.ContactsManager.getInstance().findByName(phoneNumber);
                        contacts = org.belrito.iris.contacts.ContactsManager.getInstance().toContactInfo(cacheContact);
                    }
                    // cacheContact is null here only when no local contact was found by number or
                    // name. The enterprise result then replaces any earlier one.
                    if (cacheContact == null) {
                        Logger.d(tag, "Contact is being searched in Enterprise search");
                        // A global phone number is searched as a number; anything else is searched
                        // as an IM id.
                        if (PhoneNumberUtils.isGlobalPhoneNumber(params[0])) {
                            contacts = UserProfileManager.getInstance().getContactInfoByNumber(params[0]);
                        } else {
                            contacts = UserProfileManager.getInstance().getContactInfoByImpId(params[0]);
                        }
                        if (contacts != null) {
                            Contact contact = org.belrito.iris.contacts.ContactsManager.getInstance().toContact(contacts);
                            // Cached under the original input, so the next search for the same
                            // string is answered from the local store.
                            org.belrito.iris.contacts.ContactsManager.getInstance().cacheContact(contact, params[0]);
                        }
                    }
                }

                // Native caller-id lookup is the last resort, tried with the original input.
                if (contacts == null) {
                    Logger.d(tag, "Contact is found in native search");
                    contacts = lookupNativeContact(params[0]);
                }
                return contacts;
            }

            @Override
            protected void onPostExecute(ContactInfo result) {
                // A found contact is wrapped in a one-item list; no match passes null. The
                // original number is passed back so the listener can match the reply to its
                // request.
                if (result != null) {

                    ArrayList<ContactInfo> results = new ArrayList<ContactInfo>();
                    results.add(result);
                    directorySearchListener.onSearchCompleted(results, number);
                } else {
                    directorySearchListener.onSearchCompleted(null, number);
                }
            }
        };
        task.execute(number);
    }

    /**
     * Builds a ContactInfo only when the caller-id cache has an entry with a name. The number is
     * kept exactly as given.
     */
    private ContactInfo lookupNativeContact(String number) {
        ContactInfo contact = null;
        CallerIdCache.CallerIdEntry entry = CallerIdCache.getInstance().getEntry(number);
        if (entry != null && entry.getName() != null) {
            Logger.d(tag, "Finding contact from native");
            contact = new ContactInfo();
            contact.setPhoneNumber(number);
            contact.setDisplayName("" + entry.getName());
            contact.setContactId(entry.getId());
            contact.setPhotoUri(entry.getImageUri());
            contact.setSource(2);
        }
        return contact;
    }

    /**
     * Codes 1, 2 and 3 open call history, contacts and chats; any other code does nothing. The
     * activity must be a HomeScreenActivity.
     */
    public void dispatchHomeScreenAction(final int requestType) {
        final FragmentActivity activity = activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (requestType == 1) {
                        ((HomeScreenActivity) activity).showCallHistory();
                    } else if (requestType == 2) {
                        ((HomeScreenActivity) activity).showContacts();
                    } else if (requestType == 3) {
                        ((HomeScreenActivity) activity).showChats();
                    }
                }
            });
        }
    }

    /**
     * Only the first recipient is used, and the action is matched after toLowerCase. callvoip and
     * callvoipvideo go through makeUrlSchemeCall as voice and video. callback, callthrough and any
     * other action go to CallManager.makeCall with differing integer arguments.
     */
    public void handleDeepLink(String action, List<String> recipients) {
        if (!isActivityGone() && recipients != null && recipients.size() > 0) {
            String primaryNumber = recipients.get(0);
            Logger.d(tag,
                    "handleDeepLink, action : "
                            + action
                            + "\t recipients : "
                            + primaryNumber);

            switch (action.toLowerCase()) {
                case "callvoip":
                    makeUrlSchemeCall(primaryNumber, true);
                    break;
                case "callvoipvideo":
                    makeUrlSchemeCall(primaryNumber, false);
                    break;
                case "callback":
                    org.belrito.iris.contacts.CallManager.getInstance().makeCall(getActivity(), primaryNumber,
                            1,
                            1);
                    break;
                case "callthrough":
                    org.belrito.iris.contacts.CallManager.getInstance().makeCall(getActivity(), primaryNumber,
                            1, 0);
                    break;
                default:
                    org.belrito.iris.contacts.CallManager.getInstance().makeCall(getActivity(), primaryNumber,
                            1);
            }
        }
    }

    /**
     * Created on first use and kept for the life of this manager.
     */
    public UiHelper getUiHelper() {
        if (uiHelper == null) {
            uiHelper = new UiHelper();
        }
        return uiHelper;
    }

    /**
     * Does nothing when no controller exists.
     */
    public void sendDtmf(char dtmfValue) {
        if (callController != null) {
            Logger.d(tag, "Sending DTMF : " + Character.toString(dtmfValue));
            callController.sendDTMF(dtmfValue);
        }
    }

    /**
     * Does nothing while a call is in progress, before setActivity has created the call helper, or
     * when no voice-mail number can be resolved.
     */
    public void makeVoiceMailCall() {
        if (!callInProgress) {
            if (callHelper != null) {
                Logger.d(tag, "Make voice mail call");
                if (!TextUtils.isEmpty(getVoiceMailNumber())) {
                    callHelper.makeVoiceCall(getVoiceMailNumber());
                }
            }
        }
    }

    /**
     * Tells the controller first, then the home screen. The activity must be a HomeScreenActivity
     * whenever it is alive.
     */
    public void notifyAppInBackground() {
        if (callController != null) {
            Logger.d(tag, "call notifyApplicationOnBackground on application goes background");
            callController.notifyApplicationOnBackground();
            if (!isActivityGone()) {
                ((HomeScreenActivity) getActivity()).onAppBackground();
            }
        }
    }

    /**
     * Called only from the first-configuration path of applyConfiguration.
     */
    private void registerNotifications() {
        if (callController != null && callController.getAppNotificationManager() != null) {
            callController.getAppNotificationManager().addListener(communicationListener);
        }
    }

    /**
     * Called by signOut(true) before the controller reference is dropped.
     */
    private void unregisterNotifications() {
        if (callController != null && callController.getAppNotificationManager() != null) {
            callController.getAppNotificationManager().removeListener(communicationListener);
        }
    }

    /**
     * Reports 0 when voice mail is disabled, while the stored count is kept.
     */
    public int getVoiceMailCount() {
        return isVoiceMailEnabled() ? voiceMailCount : 0;
    }

    /**
     * Clearing it lets applyConfiguration recreate XSI managers again and lets startCallUiWatchdog
     * start a watchdog.
     */
    public void setXsiCallInProgress(boolean state) {
        this.xsiCallInProgress = state;
    }

    public boolean isXsiCallInProgress() {
        return xsiCallInProgress;
    }

    /**
     * Also refreshes the home-screen badge when a HomeScreenActivity is set.
     */
    public void setVoiceMailCount(int voiceMailCount) {
        this.voiceMailCount = voiceMailCount;
        refreshVoiceMailUi();
    }

    public int getMissedCallCount() {
        return missedCallCount;
    }

    /**
     * Each call starts a new task, and earlier tasks are not cancelled.
     */
    public void refreshDualPersonaOption() {
        new DualPersonaTask().execute();
    }

    /**
     * register() runs on a new thread for each call, so repeated calls start separate registration
     * threads.
     */
    public void startSipRegistration() {
        Thread sipRegistrationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                CallController.getInstance().getSipConnectionManager().register();
            }
        });
        sipRegistrationThread.start();
    }

    /**
     * Created on first use and kept, like the UiHelper.
     */
    public ActivityHelper getActivityHelper() {
        if (activityHelper == null) {
            activityHelper = new ActivityHelper();
        }
        return activityHelper;
    }

    /**
     * Stores empty strings when line ports are disabled or no devices are known, which clears
     * earlier ports. If several devices share the configured name, the last match wins.
     */
    public void updateLinePorts() {
        List<AccessDevice> accessDeviceList = UserProfileManager.getInstance().getAccessDevices();
        UCConfiguration config = CallController.getInstance().getUCConfiguration();

        String outgoingLinePort = "";
        String incomingLinePort = "";

        if (config.isLinePortEnabled() && accessDeviceList != null) {
            for (AccessDevice accessDevice : accessDeviceList) {
                if (accessDevice.getDeviceName().equals(config.getIncomingDeviceName())) {
                    incomingLinePort = accessDevice.getLinePort();
                }
                if (accessDevice.getDeviceName().equals(config.getOutgoingDeviceName())) {
                    outgoingLinePort = accessDevice.getLinePort();
                }
            }
        }
        org.belrito.iris.util.SessionStore.setIncomingLinePort(incomingLinePort);
        org.belrito.iris.util.SessionStore.setOutgoingLinePort(outgoingLinePort);
    }

    /**
     * Creates the UI helper on demand if setActivity has not built one.
     */
    public void handleIntent(Intent intent) {
        getCallUiHelper().handleIntent(intent);
    }

    /**
     * Any exception is logged and the list stays null, so the next getMobileIdentityName tries
     * again.
     */
    private void loadMobileIdentities() {
        try {
            XsiRequestManager xsiRequestManager = CallController.getInstance().getXsiRequestManager();
            if (xsiRequestManager != null) {
                mobileIdentities = xsiRequestManager.getMobileIdentities();
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage(), e);
        }
    }

    /**
     * Returns an empty string when no identity matches or the list cannot be loaded.
     */
    public String getMobileIdentityName(String number) {
        if (mobileIdentities == null) {
            loadMobileIdentities();
        }

        if (mobileIdentities != null) {
            for (MobileIdentity identity : mobileIdentities) {
                if (PhoneNumbers.isSameNumber(identity.getPhoneNumber(), number)) {
                    return identity.getName();
                }
            }
        }
        return "";
    }

    /**
     * Ends each call by its id, then cancels any pending voice-mail fetch.
     */
    public void endAllCalls() {
        if (callController != null) {
            List<Call> allCalls = callController.getAllCalls();
            for (Call call : allCalls) {
                Logger.d(tag, "Terminating call " + call.getId());
                callController.endCall(call.getId());
            }
        }
        if (voiceMailTask != null) {
            voiceMailTask.cancel(true);
            voiceMailTask = null;
        }
    }

    /**
     * Always detaches the active-calls helper and clears the meet-me bridge. A full sign-out also
     * drops the controller, the static flag and the singleton, so the next getInstance builds
     * everything again. A failure while detaching, such as when the controller is already null, is
     * logged and ignored.
     */
    public void signOut(boolean isSignOut) {
        try {
            ((CallController) callController).removeActiveCallsUpdateListener(activeCallsListener);
        } catch (Exception e) {
            Logger.error(tag, e.getMessage(), e);
        }
        meetMeBridge = null;
        if (isSignOut) {
            // Unregister while the controller is still available
            unregisterNotifications();
            callController = null;
            initialized = false;
            instance = null;
        }
    }

    /**
     * Example: with a last fetch at 10 000 and deltaTime 60 000, a call at 65 000 is skipped and
     * one at 70 001 starts a task. A running task is cancelled first.
     */
    public void refreshVoiceMail(long deltaTime) {
        if (isVoiceMailEnabled() && lastVoiceMailFetchTime + deltaTime < System.currentTimeMillis()) {
            if (voiceMailTask != null) {
                voiceMailTask.cancel(true);
                voiceMailTask = null;
            }
            voiceMailTask = new VoiceMailFetchTask().execute();
        }
    }

    /**
     * Updates the badge on the UI thread, and only when a HomeScreenActivity is still referenced.
     */
    private void refreshVoiceMailUi() {
        if (activityRef != null && activityRef.get() != null) {
            final FragmentActivity activity = activityRef.get();
            if (activity != null) {
                if (activity instanceof HomeScreenActivity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((HomeScreenActivity) activity).updateVoiceMailBadge();
                        }
                    });
                }
            }
        }
    }

    /**
     * Same pattern as refreshVoiceMailUi, for the missed-call badge.
     */
    private void refreshMissedCallUi() {
        if (activityRef != null && activityRef.get() != null) {
            final FragmentActivity activity = activityRef.get();
            if (activity != null) {
                if (activity instanceof HomeScreenActivity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((HomeScreenActivity) activity).updateMissedCallBadge();
                        }
                    });
                }
            }
        }
    }

    /**
     * Nothing is changed when no controller exists; otherwise the global flag is set before the
     * controller is told.
     */
    public void setLogging(boolean bEnableLog, boolean bLogWrite, String sLogsDirectoryPath, String versionName) {
        if (callController != null) {
            ConnectionState.setLoggingEnabled(bEnableLog);
            callController.setLoggingInfo(bEnableLog, bLogWrite, sLogsDirectoryPath, versionName);
        }
    }

    public boolean isVoipMode() {
        return ConnectionState.isVoipModeEnabled();
    }

    /**
     * Unregisters SIP when VoIP mode or SIP registration is enabled. It signs out of XSI on a
     * background thread, deinits the controller, and clears the XML, XSI manager and voice-mail
     * state. Unlike signOut(true), it keeps the singleton and the initialized flag.
     */
    public void clearSession() {
        boolean voipModeEnabled = getInstance().isVoipMode();
        Logger.d(tag, "VoIP mode enabled: " + voipModeEnabled);
        if (voipModeEnabled || CallController.getInstance().getUCConfiguration().isSipRegistrationEnabled()) {
            CallController.getInstance().getSipConnectionManager().unregister();
        }

        if (xsiRequestManager != null) {
            // A local copy is needed because the field is set to null below, before the background
            // sign-out runs.
            XsiRequestManager tempRequestManager = xsiRequestManager;
            new Thread(() -> {
                try {
                    tempRequestManager.signOut();
                } catch (XsiException e) {
                    e.printStackTrace();
                }
            }).start();
        }

        if (callController != null) {
            callController.deinit();
        }
        configXml = null;
        xsiRequestManager = null;
        voiceMailCount = 0;
        lastVoiceMailFetchTime = 0;
    }

    /**
     * Case-insensitive match against the device licence type for this device class. False when
     * call settings are absent.
     */
    public boolean hasLicense(String licenceType) {
        CallSettingsData callSettingsData = UserProfileManager.getInstance().getCallSettingsData();
        if (callSettingsData != null) {
            String strlicenseType = LicenseManager.getInstance().getLicenseType(callController.isTablet());
            if (!TextUtils.isEmpty(strlicenseType) && strlicenseType.equalsIgnoreCase(licenceType)) {
                return true;
            }
        }
        return false;
    }

    public boolean isVideoLicensed() {
        boolean isVideoLicensed = hasLicense("broadtouch business communicator mobile - video");
        return isVideoLicensed;
    }

    public boolean isAudioLicensed() {
        boolean isAudioLicensed = hasLicense("broadtouch business communicator mobile - audio");
        return isAudioLicensed;
    }

    /**
     * A null or empty list gives 0.
     */
    public int countUnreadVoiceMails(List<CallLogInfo> voiceMailList) {
        int unreadCount = 0;
        if (voiceMailList != null && voiceMailList.size() > 0) {
            for (CallLogInfo voiceMail : voiceMailList) {
                if (!voiceMail.isRead()) {
                    unreadCount++;
                }
            }
        }
        return unreadCount;
    }

    /**
     * The UCaaS detail is used when UCaaS is enabled and present; otherwise the Bkws detail is
     * used. False when voice mail is disabled or neither detail exists.
     */
    public boolean isVisualVoiceMailEnabled() {
        if (isVoiceMailEnabled()) {
            ConfigDetailsBean mConfigData = org.belrito.iris.http.ConfigManager.getInstance().getConfigDetails();
            if (mConfigData != null) {
                if (AppUtils.isUcaasEnabled() && mConfigData.getuCaaSVMConfigDetail() != null) {
                    return mConfigData.getuCaaSVMConfigDetail().isVisualVMEnabled();
                } else if (mConfigData.getBkwsVMConfigDetail() != null) {
                    return mConfigData.getBkwsVMConfigDetail().isVisualVMEnabled();
                }
            }
        }
        return false;
    }

    /**
     * Requires voice mail not disabled by the resource and a voice-mail licence. The UCaaS or Bkws
     * config detail then decides, and the result is false when no config detail exists.
     */
    public boolean isVoiceMailEnabled() {
        boolean callVoiceMailDisabled = AppUtils.getAppContext().getResources().getBoolean(R.bool.callvoicemaildisabled);
        boolean vmLicense = LicenseManager.getInstance().hasVoiceMailLicense();
        Logger.d(tag, "VM Branding ::" + callVoiceMailDisabled + " VM License ::" + vmLicense);
        if (!callVoiceMailDisabled && vmLicense) {
            ConfigDetailsBean mConfigData = org.belrito.iris.http.ConfigManager.getInstance().getConfigDetails();
            if (mConfigData != null) {
                if (AppUtils.isUcaasEnabled() && mConfigData.getuCaaSVMConfigDetail() != null) {
                    Logger.d(tag, "uCaaS VM Enabled ::" + mConfigData.getuCaaSVMConfigDetail().isVmEnabled());
                    return mConfigData.getuCaaSVMConfigDetail().isVmEnabled();
                } else if (mConfigData.getBkwsVMConfigDetail() != null) {
                    Logger.d(tag, "BkWS VM Enabled ::" + mConfigData.getBkwsVMConfigDetail().isVmEnabled());
                    return mConfigData.getBkwsVMConfigDetail().isVmEnabled();
                }
            }
        }

        return false;
    }

    /**
     * Uses the configured voice-mail centre number, then the user's own number, then the
     * extension. Returns null when none is known and no profile is set.
     */
    public String getVoiceMailNumber() {
        String vmCenterNumber = null;
        ConfigDetailsBean mConfigData = org.belrito.iris.http.ConfigManager.getInstance().getConfigDetails();
        if (mConfigData != null) {
            if (AppUtils.isUcaasEnabled() && mConfigData.getuCaaSVMConfigDetail() != null) {
                vmCenterNumber = mConfigData.getuCaaSVMConfigDetail().getVmCenterNumber();
            } else if (mConfigData.getBkwsVMConfigDetail() != null) {
                vmCenterNumber = mConfigData.getBkwsVMConfigDetail().getVmCenterNumber();
            }
        }

        if (TextUtils.isEmpty(vmCenterNumber) && getUserProfile() != null) {
            vmCenterNumber = getUserProfile().getOwnPhoneNumber();
            if (TextUtils.isEmpty(vmCenterNumber)) {
                vmCenterNumber = getUserProfile().getExtension();
            }
        }

        return vmCenterNumber;
    }

    /**
     * Only a chooser mode whose call type is 1 opens the voice dialog. Returns whether it did.
     */
    public boolean tryShowCallDialog() {
        if (callController != null) {
            ICallRequestMode requestMode = callController.getChooserMode();
            if (requestMode != null && requestMode.getCallType() == 1) {
                showVoiceCallDialog();
                return true;
            }
        }
        return false;
    }

    /**
     * Started when no watchdog is running; the watchdog clears the field when it ends. It needs a
     * native call with no XSI call yet.
     */
    public void startCallUiWatchdog() {
        if (callUiWatchdog == null && callController != null && callController.isNativeCallInProgress() && !xsiCallInProgress) {
            callUiWatchdog = new CallUiWatchdog();
            callUiWatchdog.start();
        }
    }

    public UvsInfo getUvsInfo() {
        return uvsInfo;
    }

    /**
     * Queries XSI on a background thread and applies the result on the UI thread: it is stored in
     * ConnectionState, broadcast locally, and pushed to an active call or meeting notification.
     */
    private class DualPersonaTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {
            return queryDualPersona(voids);
        }

        @Override
        protected void onPostExecute(Integer option) {
            applyDualPersonaOption(option);
        }

        /**
         * Returns 2 when remote office is active. Returns 1 when remote office data exists but is
         * inactive and the mobile identity for the user's own number is enabled. Returns 0
         * otherwise, including on XSI errors or when no manager exists.
         */
        protected Integer queryDualPersona(Void... voids) {
            try {
                // Clearing the cache forces getMobileIdentityName to fetch fresh identities.
                mobileIdentities = null;
                final String xsiIdentityName = getMobileIdentityName(
                        CallSettings.getInstance().getOwnPhoneNumber());
                XsiRequestManager xsiRequestManager = CallController.getInstance().getXsiRequestManager();
                if (xsiRequestManager != null) {
                    RemoteOfficeData remoteOfficeData = xsiRequestManager.getRemoteOffice(206);
                    if (remoteOfficeData != null) {
                        if (remoteOfficeData.isActive()) {
                            return 2;
                        } else if (!TextUtils.isEmpty(xsiIdentityName)) {
                            MobileIdentity mobileIdentity = xsiRequestManager.getMobileIdentity(xsiIdentityName);
                            if (mobileIdentity != null && mobileIdentity.isEnabled()) {
                                return 1;
                            }
                        }
                    }
                }
            } catch (XsiException e) {
                Logger.error(tag, "Error while get dual persona", e);
            }
            return 0;
        }

        protected void applyDualPersonaOption(Integer option) {
            Logger.d(tag, "Dual Persona Call Option " + option);
            ConnectionState.setDualPersonaCallOption(option);
            LocalBroadcastManager.getInstance(CallingModuleManager.this.context).sendBroadcast(
                    new Intent("dual_persona_call_option_update"));
            if (AppUtils.isCallNotificationActive() || AppUtils.isMeetingNotificationActive()) {
                AppUtils.updateNotification(CallingModuleManager.this.context, "notification_update_call_from");
            }
        }
    }


    /**
     * Fetches the voice-message summary in the background and updates the count and badge on the
     * UI thread.
     */
    class VoiceMailFetchTask extends AsyncTask<Void, Void, HashMap<String, String>> {
        @Override
        protected HashMap<String, String> doInBackground(Void... params) {
            return requestVoiceMessage(params);
        }

        @Override
        protected void onPostExecute(HashMap<String, String> response) {
            handleVoiceMailResponse(response);
        }

        @Override
        protected void onPreExecute() {
            // Without credentials the task cancels itself before the background step. A cancelled
            // AsyncTask does not deliver onPostExecute.
            if (UserProfileManager.getInstance().getCredentials() == null) {
                cancel(true);
            }
        }

        protected HashMap<String, String> requestVoiceMessage(Void... params) {
            HashMap<String, String> responseMap = null;
            try {
                Logger.d(tag, "Requesting for voice message");
                // An XSI failure is logged and yields null, which leaves the count and the fetch
                // time unchanged.
                responseMap = UserProfileManager.getInstance().getSession().getVoiceMessageSummary();
            } catch (XsiException e) {
                Logger.error(tag, "Error while request voice message", e);
            }

            return responseMap;
        }

        /**
         * The fetch time is updated for any non-null response, even one without newVM. The count
         * is parsed with 0 as the fallback.
         */
        protected void handleVoiceMailResponse(HashMap<String, String> response) {
            Logger.d(tag, "on response voice message");
            if (response != null) {
                lastVoiceMailFetchTime = System.currentTimeMillis();
                if (response.containsKey("newVM")) {
                    voiceMailCount = AppUtils.parseInt(response.get("newVM"), 0);
                    Logger.d(tag, "unread voice message count " + voiceMailCount);
                    refreshVoiceMailUi();
                }
            }
        }
    }


    /**
     * Polls once a second for up to 15 s, stopping early when an XSI call appears or it is
     * cancelled. If the home screen is then alive without a call screen, a native call is still
     * active and no XSI call exists, it asks the call UI helper to show the call UI.
     */
    private class CallUiWatchdog extends Thread {
        private long timeoutMillis = 15000L;
        private long elapsedMillis = 0;
        /**
         * Set by applyConfiguration after XSI managers are recreated. It is checked only when the
         * loop wakes.
         */
        public boolean cancelled;

        @Override
        public void run() {
            super.run();
            while (!cancelled && elapsedMillis < timeoutMillis && !xsiCallInProgress) {
                try {
                    sleep(1000);
                    elapsedMillis += 1000;
                } catch (InterruptedException e) {
                    Logger.warn(tag, "show xsi call interrupted");
                }
            }
            if (!isActivityGone() && !((HomeScreenActivity) getActivity()).isCallScreenShown()
                    && callController != null && callController.isNativeCallInProgress()
                    && !xsiCallInProgress) {
                Logger.d(tag, "Call CallUIHelper onPostResume");
                CallingModuleManager.getInstance().getCallUiHelper().onPostResume();
            }
            // Clearing the field lets startCallUiWatchdog start a new watchdog.
            callUiWatchdog = null;
        }
    }
}
