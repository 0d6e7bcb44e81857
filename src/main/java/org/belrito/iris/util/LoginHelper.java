/*
 * Drives sign-in against the XSI server and the switch to the home screen. signIn does a full
 * network sign-in from a background thread and saves the profile JSON that fastSignIn later reads
 * back. signInWithStoredCredentials wraps fastSignIn in an Observable that reports a numeric
 * status code. Both paths load credentials, versions, profile and call settings into the
 * UserProfileManager singleton and then call ConfigManager.onSignedIn. startHomeScreen opens
 * HomeScreenActivity and finishes the calling activity. Stored values travel through
 * PreferenceStore keys such as uServerAdd, uAction and PROFILE_DATA, and a branding response can
 * overwrite the first two.
 */
package org.belrito.iris.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.IhsDevice;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.core.XsiVersions;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.tconnect.R;
import com.google.gson.Gson;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.IrisFragmentActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calling.CallingModuleManager;
import org.belrito.iris.contacts.ConnectionManager;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.LocalSettingsManager;
import org.belrito.iris.contacts.PresenceManager;
import org.belrito.iris.contacts.UserProfileManager;
import org.belrito.iris.dialer.BaseDialogFragment;
import org.belrito.iris.dialer.UpdatePasswordFragment;
import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.logging.LogSettings;

import rx.Observable;
import rx.Subscriber;

/**
 * Login helper to fast sign in and start the home screen.
 */
public class LoginHelper {

    /**
     * Shows UpdatePasswordFragment with ARG_FORCE_UPDATE set to true, under
     * UpdatePasswordFragment.TAG, so dismissUpdatePasswordDialog can find it again by that tag.
     */
    public static void showUpdatePasswordDialog(IrisFragmentActivity activity) {
        UpdatePasswordFragment updatePasswordFragment = new UpdatePasswordFragment();
        Bundle args = new Bundle();
        args.putBoolean(UpdatePasswordFragment.ARG_FORCE_UPDATE, true);
        updatePasswordFragment.setArguments(args);
        activity.getDialogHelper().showDialog(updatePasswordFragment,
                UpdatePasswordFragment.TAG);
    }

    public static void dismissUpdatePasswordDialog(IrisFragmentActivity activity) {
        Fragment frag = activity.getFragmentHelper()
                .findFragmentByTag(UpdatePasswordFragment.TAG);
        // Only a fragment extending BaseDialogFragment is dismissed; if nothing is registered
        // under the tag, nothing happens.
        if (frag != null && frag instanceof BaseDialogFragment) {
            ((BaseDialogFragment) frag).dismiss();
        }
    }

    /**
     * Without network, uses the stored credentials directly. With network,
     * performs a fast sign in with the stored profile.
     *
     * @return Observable emitting 101 without network, 100 after a successful
     * fast sign in and 102 otherwise
     */
    public static Observable<Integer> signInWithStoredCredentials(
            final Activity activity, final String userName, final String pwd, final int loginType) {

        // On each subscription the body reads the stored XSI host and action path, emits a single
        // status code and completes; exceptions inside fastSignIn are absorbed there and surface
        // as 102.
        return Observable.create(subscriber -> {
            // These are the keys the branding callback in signIn overwrites, so a later branding
            // response changes the host and path used here.
            String xsiHost = PreferenceStore.getString("uServerAdd", null);
            String xsiAction = PreferenceStore.getString("uAction", null);
            Analytics.getInstance().startSession();

            NetworkInfo networkInfo = ConnectionManager.getActiveNetworkInfo(activity);
            // A null active network counts as offline: credentials are set and a request manager
            // is built without contacting the server, and 101 is reported.
            if (networkInfo == null) {
                XsiCredentials mCredentials = new XsiCredentials(
                        userName, pwd, loginType,
                        xsiHost, xsiAction, true);
                UserProfileManager.getInstance().setCredentials(mCredentials);
                // no network: use the stored credentials directly
                UserProfileManager.getInstance().createRequestManager(
                        UserProfileManager.getInstance().getCredentials());
                subscriber.onNext(101);
            } else {
                XsiCredentials mCredentials = new XsiCredentials(
                        userName, pwd, loginType,
                        xsiHost, xsiAction, true);
                UserProfileManager.getInstance().setCredentials(mCredentials);
                // Get stored config
                String config = ConfigManager.getInstance().getStoredConfig();
                // An empty stored config is skipped, so the calling module keeps whatever config
                // it already has.
                if (!TextUtils.isEmpty(config)) {
                    CallingModuleManager.getInstance().setConfig(config);
                }
                // 102 covers a missing push token, no stored profile, or any exception during fast
                // sign-in; 100 means the session was restored.
                if (!fastSignIn(activity, userName, pwd, loginType, xsiHost, xsiAction)) {
                    subscriber.onNext(102);
                } else {
                    subscriber.onNext(100);
                }
            }

            subscriber.onCompleted();
        });
    }

    /**
     * Do a fast sign in and return true on successful local sign in, false
     * otherwise.
     */
    public static boolean fastSignIn(Activity activity, String username, String pwd, int loginType,
                              String xsiHost, String xsiActionPath) {
        Logger.debug("LoginHelper", "LoginHelper doing FastSignIn from " + activity);
        // Without a stored push token, fast sign-in is not attempted and false is returned
        // straight away.
        String fcmToken = PreferenceStore.getSecureString("KEY_GCM_TOKEN", null);

        if (fcmToken != null) {
            try {
                Gson mGson = new Gson();
                UserProfileData profile = UserProfileManager.getInstance().getUserProfile();
                // The in-memory profile is preferred; otherwise the JSON that signIn saved under
                // PROFILE_DATA is parsed, and a missing entry gives null and a false result.
                if (profile == null) {
                    Logger.debug("LoginHelper", "Get stored profile data");
                    String strProfileData = PreferenceStore.getSecureString(
                            "PROFILE_DATA", null);
                    profile = mGson.fromJson(strProfileData,
                            UserProfileData.class);
                    if (profile == null) {
                        return false;
                    }
                    UserProfileManager.getInstance().setUserProfile(profile);
                }
                ConfigManager httpManager = ConfigManager.getInstance();
                // With UCaaS enabled, an access token is fetched before any XSI request is made.
                if (AppUtils.isUcaasEnabled()) {
                    httpManager.fetchAccessToken();
                }
                UserProfileManager xsiManager = UserProfileManager.getInstance();
                XsiCredentials mCredentials = new XsiCredentials(
                        username, pwd, loginType,
                        xsiHost, xsiActionPath, true);
                UserProfileManager.getInstance().setCredentials(mCredentials);
                // The request manager is built from the credentials just stored, so setCredentials
                // must come first.
                XsiRequestManager mManager = xsiManager.createRequestManager(xsiManager.getCredentials());
                UserProfileManager.getInstance().setUserProfile(profile);
                // Versions, contacts and call settings are loaded in this order; if any call
                // throws, the catch below returns false, but the credentials and profile already
                // set stay in UserProfileManager.
                XsiVersions xsiVersions = mManager.getVersions();
                xsiManager.setVersions(xsiVersions);
                ContactsManager.getInstance()
                        .loadContacts();

                CallSettingsData callSettingsData = mManager.getCallSettings();
                xsiManager.setCallSettingsData(callSettingsData);

                LocalSettingsManager.getInstance()
                        .clearSettings();

                PresenceManager.getInstance().refreshLocationList(true);

                // Calling and IHS start only when calling is enabled, while the stored device
                // below is registered either way.
                if (AppUtils.isCallingEnabled()) {
                    CallingModuleManager.getInstance().initialize();
                    ConfigManager.getInstance().startIhs();
                }

                // Start IHS with the stored device
                {
                    String stored_ihsUrl = PreferenceStore.getSecureString(
                            "IHS_DEVICE_URL", null);
                    String stored_ihsUname = PreferenceStore.getSecureString(
                            "IHS_DEVICE_USERNAME", null);
                    String stored_ihsPwd = PreferenceStore.getSecureString(
                            "IHS_DEVICE_PASSWORD", null);
                    String stored_ihsDeviceName = PreferenceStore
                            .getSecureString("KEY_IHS_DEVICE_NAME",
                                    null);
                    String stored_ihsDeviceLevel = PreferenceStore
                            .getSecureString("KEY_IHS_DEVICE_LEVEL",
                                    null);

                    // Any of these stored fields may be null if it was never saved; each is copied
                    // into the device as it is.
                    IhsDevice storedDevice = new IhsDevice();
                    storedDevice.setUrl(stored_ihsUrl);
                    storedDevice.setUsername(stored_ihsUname);
                    storedDevice.setPassword(stored_ihsPwd);
                    storedDevice.setName(stored_ihsDeviceName);
                    storedDevice.setLevel(stored_ihsDeviceLevel);

                    httpManager.registerDevice(storedDevice, AppUtils.getUcaasUrl(), true);
                }

                ((IrisApp) activity.getApplication()).setSessionActive(true);

                // Reached only after every step above succeeded; ConfigManager is told of the
                // sign-in just as signIn does on its success path.
                ConfigManager.getInstance().onSignedIn();
                return true;
            } catch (Exception e) {
                // Exceptions are logged and fall through to return false, so callers can't tell
                // which step failed.
                Logger.error("LoginHelper", "Fast Login failed, trying regular login flow", e);
            }
        }

        return false;
    }

    /**
     * Starts the home screen and finishes the given activity.
     */
    public static void startHomeScreen(Activity activity, String launchBwkSConfig) {

        // Calling is reinitialized and the session marked active before the home screen starts.
        CallingModuleManager.getInstance().reinitialize();
        ((IrisApp) activity.getApplication()).setSessionActive(true);

        // Copies the saved uName preference, which may be null, into the application.
        storeUserName(activity);
        // Persist the current file logging setting
        boolean toFileEnabled = LogSettings.getInstance(activity).isFileLoggingEnabled();
        // Writes back the value just read, so the file logging setting is re-saved unchanged.
        LogSettings.getInstance(activity).setFileLoggingEnabled(toFileEnabled);

        AppUtils.dismissProgressDialog();
        // launch_login is always true here, and launch_bwks carries the caller's string, which may
        // be null; finishing the activity removes it from the back stack.
        Intent intent = new Intent(activity, HomeScreenActivity.class);
        intent.putExtra("launch_login", true);
        intent.putExtra("launch_bwks", launchBwkSConfig);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Do sign in call synchronously and return error message to display on the
     * UI. To be invoked from background thread
     *
     * @return error message, or null on success
     */
    public static String signIn(final Activity activity, UserProfileManager xsiManager,
                            final boolean shouldRefreshResellerBranding, final String ucaasURL, final int loginType,
                            String... params) {

        // params must hold at least four entries: username, password, XSI host and actions path,
        // in the order passed to XsiCredentials below. Only params[2] is trimmed.
        String xsiHost = params[2].trim();
        CallSettingsData callSettingsData = null;

        String msg = null;
        int errorCode;

        if (!xsiHost.startsWith("http://") && !xsiHost.startsWith("https://")) {
            xsiHost = "https://" + xsiHost;
        }

        // The network check runs before host validation, so an offline user sees the network error
        // even for a malformed host.
        if (!AppUtils.isNetworkAvailable()) {
            // error if n/w is not available
            return activity.getString(R.string.networkerror);
        } else if (!URLUtil.isValidUrl(xsiHost)) {
            // Validate host
            return activity.getString(R.string.invalid_server_host);
        }

        try {
            ((IrisApp) activity.getApplicationContext()).setAppMode(
                    IrisApp.AppMode.FULL_MODE);
            // When branding is refreshed, the callback stores the response and may replace the
            // saved host and action path. Afterwards the host and params[3] are taken from
            // ColorUtils when they differ, and the write into params is visible to a caller that
            // passed its own array.
            if (shouldRefreshResellerBranding) {
                Subscriber<DynamicBrandingResponse> dynamicBrandingResponseCallback = new Subscriber<DynamicBrandingResponse>() {
                    @Override
                    public void onCompleted() {
                        Logger.debug("LoginHelper", "onCompleted");
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.error("LoginHelper", throwable.getMessage(), throwable);
                    }

                    @Override
                    public void onNext(DynamicBrandingResponse response) {

                        if (response != null) {
                            DynamicBrandingResponse previousBrandingResponse = ColorUtils.getBrandingResponse();
                            // The theme is reset only when a previous response exists and the new
                            // one reports a newer version; a first response skips the reset.
                            if (previousBrandingResponse != null && response.isNewVersion(previousBrandingResponse)) {
                                // newer branding version: reset the theme
                                ColorUtils.resetTheme(AppUtils.getAppContext());
                            }

                            Logger.debug("LoginHelper", "Dynamic Branding Response is: " + response);
                            //save response to preferences
                            PreferenceStore.putString(
                                    "KEY_DYNAMIC_BRANDING", response.toString());
                            PreferenceStore.putBoolean(
                                    "SELF_ACTIVATION", true);
                            AppUtils.applyBranding(response);
                            // Empty endpoint or path values leave the stored uServerAdd and
                            // uAction untouched; signInWithStoredCredentials reads these keys
                            // later.
                            if (!TextUtils.isEmpty(response.getXsiEndpointUrl())) {
                                PreferenceStore.putString("uServerAdd",
                                        response.getXsiEndpointUrl());
                            }
                            if (!TextUtils.isEmpty(response.getXsiActionsPath())) {
                                PreferenceStore.putString("uAction",
                                        response.getXsiActionsPath());
                            }
                        } else {
                            Logger.debug("LoginHelper", "Dynamic Branding Response is null");
                        }
                    }
                };
                ConfigManager.getInstance().fetchDynamicBranding(params[0],
                        dynamicBrandingResponseCallback, false);
                if (!xsiHost.equalsIgnoreCase(ColorUtils.getXsiEndpointUrl())) {
                    xsiHost = ColorUtils.getXsiEndpointUrl();
                }
                if (!params[3].equalsIgnoreCase(ColorUtils.getXsiActionsPath())) {
                    params[3] = ColorUtils.getXsiActionsPath();
                }
            }

            if (AppUtils.isUcaasEnabled()) {
                ConfigManager.getInstance().fetchAccessToken();
            }

            // Credentials are built from the host and action path as adjusted by branding, and are
            // stored in UserProfileManager only after getVersions succeeds.
            XsiCredentials cred = new XsiCredentials(params[0], params[1],
                    loginType, xsiHost, params[3], true);
            XsiRequestManager mManager = xsiManager.createRequestManager(cred);
            XsiVersions xsiVersions = mManager.getVersions();
            xsiManager.setVersions(xsiVersions);
            xsiManager.setCredentials(cred);
            UserProfileData profile = mManager.getUserProfile();

            // Store user profile locally
            Gson mGson = new Gson();
            // The profile JSON saved here under PROFILE_DATA is what fastSignIn restores on the
            // next stored-credentials sign-in.
            String strProfileData = mGson.toJson(profile);
            PreferenceStore.getInstance().setCurrentUser(params[0]);
            PreferenceStore.putSecureString("PROFILE_DATA", strProfileData);

            long time = PreferenceStore.getInstance().getLastUpdateTime(params[0]);
            // A non-zero last update time below 60000 sets the password expiry to
            // Integer.MAX_VALUE days, written as the string "2147483647".
            if (time != 0 && time < 60000) {
                profile.setPasswordExpiresDays("" + Integer.MAX_VALUE);
            }
            xsiManager.setUserProfile(profile);
            ContactsManager contactsManager = ContactsManager.getInstance();
            contactsManager.loadContacts();

            callSettingsData = mManager.getCallSettings();
            xsiManager.setCallSettingsData(callSettingsData);
            xsiManager.onSignInCompleted();
            xsiManager.refreshUserData();
            ConfigManager.getInstance().onSignedIn();
            // Success returns before the progress dialog is dismissed below, and on that path
            // startHomeScreen dismisses it.
            return null;
        } catch (UnauthorizedXsiException ex) {
            // Each catch sets msg and an error code. Unauthorized or missing credentials give -2
            // and also clear the stored credentials. HTTP failures give the status code, or -1
            // when offline. Request errors give the server's XsiError code, and anything else
            // gives -3.
            msg = ex.getMessage();
            errorCode = -2;
            PreferenceStore.getInstance().clearCredentials();
        } catch (HttpXsiException ex) {
            msg = ex.getMessage();
            if (AppUtils.isNetworkAvailable()) {
                errorCode = ex.getStatusCode();
            } else {
                errorCode = -1;
            }
        } catch (XsiRequestException e) {
            XsiError error = e.getXsiError();
            msg = error.getMessage();
            errorCode = error.getCode();
        } catch (MissingCredentialsException ex) {
            msg = ex.getMessage();
            errorCode = -2;
            PreferenceStore.getInstance().clearCredentials();

        } catch (XsiException ex) {
            msg = ex.getMessage();
            errorCode = -3;
        } catch (Exception ex) {
            msg = ex.getMessage();
            errorCode = -3;
        }

        // hide loading dialog.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // signIn runs on a background thread, so the dialog is dismissed on the UI thread.
                AppUtils.dismissProgressDialog();
            }
        });
        // errorCode is 0 only when an exception carried a zero code, for example an XsiError with
        // code 0; that case counts as success and returns null.
        if (errorCode != 0) {
            if (errorCode == -3) {
                // Unhandled exception override message with network error
                if (TextUtils.isEmpty(msg)) {
                    // For -3, a blank exception message is replaced with the network error text; a
                    // non-empty one is shown as it is.
                    msg = activity.getString(R.string.networkerror);
                }
            } else if (errorCode == -4) {
                // Device profile not available
                if (AppUtils.isUcaasEnabled()) {
                    // A -4 code can only come from an XsiError code or an HTTP status here. With
                    // UCaaS, the device is registered through ConfigManager and the sign-in counts
                    // as success.
                    Logger.debug("LoginHelper", "Device profile not available, get UCaaS config");
                    ConfigManager
                            .getInstance()
                            .registerDevice(null, null, false);
                    msg = null; // success
                } else if (activity.getResources().getBoolean(R.bool.mobilelinkenabled)
                        && callSettingsData.isServiceAssigned(210)) {
                    // This branch needs the mobilelinkenabled resource and service 210 assigned in
                    // the call settings. The app then switches to ML_MODE, starts IHS, hides the
                    // launcher activity, clears config details and reports success.
                    CallingModuleManager.getInstance().initialize();
                    Logger.debug("LoginHelper", "Device profile not available, ML enabled");
                    // initialize IHS for ML
                    ((IrisApp) activity.getApplicationContext()).setAppMode(
                            IrisApp.AppMode.ML_MODE);
                    ConfigManager.getInstance().startIhs();
                    CallingModuleManager.getInstance().initialize();

                    // Disable the launcher activity
                    disableLauncherActivity(activity.getApplicationContext());

                    ConfigManager.getInstance().setConfigDetails(null);
                    msg = null; // success
                } else {
                    // No eligible devices error message
                    msg = UserProfileManager.getErrorMessage(msg, errorCode);
                }
            } else {
                // Any other error message
                msg = UserProfileManager.getErrorMessage(msg, errorCode);
            }
        } else {
            msg = null;
        }
        return msg;
    }

    private static void disableLauncherActivity(Context context) {
        try {
            // Disables the LauncherActivity component by name with DONT_KILL_APP, so the running
            // app isn't stopped; any failure is only logged.
            PackageManager packMan = context.getApplicationContext()
                    .getPackageManager();
            String packageName = context.getPackageName();
            packMan.setComponentEnabledSetting(new ComponentName(packageName,
                    "org.belrito.iris.LauncherActivity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            Logger.error("LoginHelper", e.getMessage(), e);
        }
    }

    private static void storeUserName(Activity activity) {
        // When the uName preference is absent, null is passed to the application.
        String userName = PreferenceStore.getString("uName", null);
        ((IrisApp) activity.getApplicationContext()).setUserName(userName);
    }

}
