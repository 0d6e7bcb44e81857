/*
 * Registers and deregisters this device's push token with the XSI server. The public async entry
 * points queue work on one single-thread executor. Each step issues an asynchronous XsiManager
 * request whose callback handles the answer on a new thread and counts down a latch that the
 * executor thread awaits, so queued operations never overlap their requests. Results are kept in
 * PushRegistrationStore (token and registration id) and reported to CallController. A refresh
 * deletes the stored registration before creating a new one, and a successful registration
 * triggers LocationSettingsSync.
 */
package com.belrito.android.common.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.state.ConnectionState;
import com.belrito.android.common.state.PushRegistrationStore;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.xsicore.XsiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushNotificationRegistrar
{
    private static final String LOG_TAG = Logger.createTag( PushNotificationRegistrar.class );
    /**
     * Having one worker thread is what serializes the async calls; a pool with more threads would
     * let a refresh and a deregistration interleave.
     */
    private static final ExecutorService ORDERED = Executors.newSingleThreadExecutor();
    /**
     * The package-private synchronous variants run on the caller's thread and block it until the
     * server has answered.
     */
    static void refreshPushRegistration() {
        refreshXsiToken();
    }

    static void unregisterPushNotifications() {
        deregisterPushNotification();
    }

    /**
     * The calls run one at a time on one background thread, in the order they were made, and each
     * waits for its server's answer to be handled before the next starts.
     */
    public static void refreshPushRegistrationAsync() {
        // Start lengthy operation in a background thread
        ORDERED.execute( new Runnable() {
            public void run() {
                refreshPushRegistration();
            }
        } );
    }

    public static void unregisterPushNotificationsAsync() {
        // Start lengthy operation in a background thread
        ORDERED.execute( new Runnable() {
            public void run() {
                unregisterPushNotifications();
            }
        } );
    }
    
    /**
     * Deregister with the push notification system.
     */
    private static void deregisterPushNotification() {
        try {
            XsiManager xms = CallController.getInstance().getXsiManager();
            final String registrationID = PushRegistrationStore.getRegistrationId();
            // With no stored id there is nothing to delete on the server, so only the local token
            // and the XsiManager are cleared.
            if ( registrationID == null ) {
                PushRegistrationStore.setPushToken( null );
                CallController.getInstance().clearXsiManager();
            }
            else {
                final CountDownLatch answered = new CountDownLatch( 1 );
                xms.deletePushNotificationRegistration( registrationID, null, new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data, final int responseCode, final Map<String, String> responseHeaders) {
                        // The answer is handled on a fresh thread, and the executor thread stays
                        // blocked at await until the countDown below.
                        new Thread() {
                            public void run() {
                                PushRegistrationStore.setPushToken( null );

                                // The id is forgotten only when the delete returns code 0. On any
                                // other code it stays stored, so a later refresh or deregistration
                                // will try to delete it again.
                                if ( code == 0 ) {
                                    PushRegistrationStore.setRegistrationId( null );
                                }

                                // The XsiManager is cleared whatever the result code was.
                                CallController.getInstance().clearXsiManager();

                                // Logging purposes.
                                Logger.debug( LOG_TAG, "Request: deletePushNotificationRegistration Code: " +code + "--->" + data );
                                answered.countDown();
                            }
                        }.start();
                    }
                } );
                // Blocks the executor thread until the callback thread finishes, so later queued
                // operations cannot start early.
                answered.await();
            }
        } catch ( Exception e ) {
            Logger.error( LOG_TAG, "sendDeregistrationToServer failed.", e );
        }
    }
    
    /**
     * This function:
     * Gets the current push token
     * Delete the currently registered subscription from the XSI server
     * Once we receive confirmation that the delete has finished, register a new subscription
     */
    private static void refreshXsiToken() { 
        final String registrationID = PushRegistrationStore.getRegistrationId();
        
        // No stored id means there is no earlier registration to remove, so registration starts
        // directly.
        if ( TextUtils.isEmpty( registrationID ) ) {
            // Delete function will work off of stored registrationID subsequently
            registerPushNotification();
        } else {
            try {
                final String token = CallController.getInstance().getCallPushToken();

                // The token is checked before deleting, so the old registration is kept when no
                // new token is available and the controller is told registration failed.
                if ( TextUtils.isEmpty( token ) ) {
                    CallController.getInstance().onPNRegisterFailed();
                }
                else {
                    XsiManager xms = CallController.getInstance().getXsiManager();
                    final CountDownLatch answered = new CountDownLatch( 1 );
                    xms.deletePushNotificationRegistration( registrationID, null, new IResultCallback() {
                        @Override
                        public void onRequestFinished(final int code, final Variant data, final int responseCode, final Map<String, String> responseHeaders) {
                            new Thread() {
                                // Delete has finished; create a new subscription.
                                public void run() {
                                    // clear stored token and registration id
                                    PushRegistrationStore.setPushToken( null );
                                    // Unlike deregistration, the id is cleared whatever code the
                                    // delete returned, so the next refresh goes straight to
                                    // registering.
                                    PushRegistrationStore.setRegistrationId( null );
                                    // logging purposes.
                                    Logger.debug( LOG_TAG, "Request: deletePushNotificationRegistration (as part of refreshXsiToken) Code: " +code + "--->" + data );
                                    // registerPushNotification blocks this thread on its own
                                    // latch, so the outer latch is released only after the new
                                    // registration has been answered. The whole refresh holds the
                                    // executor until then.
                                    registerPushNotification();
                                    answered.countDown();
                                }
                            }.start();
                        }
                    } );
                    answered.await();
                }
            }
            catch ( Exception e ) {
                Logger.error( LOG_TAG, "sendDeregistrationToServer failed.", e );
            }
        }
    }
    
    /**
     * This function:
     * Gets the current push token
     * Register subscription with the XSI server
     */
    private static void registerPushNotification() { 
        try {
            final String token = CallController.getInstance().getCallPushToken();

            if ( TextUtils.isEmpty( token ) ) {
                CallController.getInstance().onPNRegisterFailed();
            }
            else {
                registerPushToken( token );
            }
        }
        catch ( Exception e ) {
            // Any exception, including a failed package lookup or an interrupted await inside
            // registerPushToken, is reported as a failed registration.
            Logger.error( LOG_TAG, "Failed to complete token refresh", e );
            CallController.getInstance().onPNRegisterFailed();
        }
    }
    
    /**
     * Register with the push notification system.
     * 
     * @param token to be used.
     */
    private static void registerPushToken( final String token ) throws Exception {
        XsiManager.PushNotificationToken xsiToken = new XsiManager.PushNotificationToken();
        ArrayList<String> notificationEvents = new ArrayList<String>();

        CallController cc = CallController.getInstance();
        // For example, with audio on, a selectable call mode and VoIP inactive, no call events are
        // requested.
        if ( ( cc.isAudioEnabled() ) && ( cc.getUCConfiguration().isCallModeSelectable() == false || ConnectionState.isVoipActive() == true ) ) {
            notificationEvents.addAll( Arrays.asList( new String[] { "NEW_CALL", "CALL_UPD", "RNG_SPLSH" } ) );
        }

        // MWI needs cached settings with voice messaging enabled. The event list may end up empty,
        // and the registration is still sent.
        if ( cc.getUCConfiguration().isMwiPushEnabled()
                && CallController.getInstance().getCachedCallSettingsData() != null
                && CallController.getInstance().getCachedCallSettingsData().isVoiceMessagingEnabled() )
        {
            notificationEvents.add( "MWI" );
        }
        
        xsiToken.m_name = token;
        xsiToken.m_notificationEvents = notificationEvents;

        final XsiManager.PushNotificationToken[] tokens = { xsiToken };
        Context ctx = CallController.getInstance().getContext();
        
        PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0);
        final String version = pInfo.versionName;
        final String packageName = pInfo.packageName;
        // The id is built before the request so that the id sent and the id stored on success are
        // the same.
        final String registrationId = buildRegistrationId();
        
        XsiManager xms = cc.getXsiManager();
        final CountDownLatch answered = new CountDownLatch( 1 );
        // The OS version is sent as the SDK level in decimal, e.g. "28".
        xms.newPushNotificationRegistration(packageName, version, registrationId, "Android", "" + Build.VERSION.SDK_INT, tokens, new IResultCallback() {
            @Override
            public void onRequestFinished(final int code, final Variant data, final int responseCode, final Map<String, String> responseHeaders) {
                new Thread() {
                    public void run() {
                        // On code 0 the token and the id are both saved, so a later refresh or
                        // deregistration deletes exactly this registration.
                        if ( code == 0 ) {
                            PushRegistrationStore.setPushToken( token );
                            // Save id for subsequent delete
                            PushRegistrationStore.setRegistrationId( registrationId );

                            // The latch is counted down before the settings sync, so the sync runs
                            // on this callback thread while the executor may already run the next
                            // queued operation.
                            CallController.getInstance().onPNRegisterSuccesfull();
                            // The registration is stored; the next operation may start.
                            answered.countDown();

                            // Resync the mobility and anywhere settings now that we're PN connected.
                            LocationSettingsSync.syncMobilityAndAnywhereSettings();
                        } else {
                            // On any non-zero code nothing is stored, and the latch is still
                            // released so the executor does not stay blocked.
                            CallController.getInstance().onPNRegisterFailed();
                            answered.countDown();
                        }

                        // Logging purposes.
                        Logger.debug( LOG_TAG, "Request: newPushNotificationRegistration Code: " +code + "--->" + data );
                    }
                }.start();
            }
        } );
        // Blocks until the callback thread has counted down, which happens on both success and
        // failure.
        answered.await();
    }    
    
    /**
     * Returns unique registration id for Android. 
     * - The device's secure id to make sure that it is unique at device level.
     * - Application package name
     * - OS name
     * - Username
     * @return the registration id
     */
    private static String buildRegistrationId() {
        // The parts are joined with no separator between the ANDROID_ID and the package name. For
        // example, id "abc", package "com.x" and user "u" give "abccom.x-Android-u", and the same
        // inputs always give the same id.
        return Settings.Secure.getString( CallController.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID ) 
            + CallController.getInstance().getContext().getPackageName() 
            + "-Android-"
            + CallController.getInstance().getCurrentUsername();
    }
}
