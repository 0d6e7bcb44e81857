/*
 * The contract the app codes against; CallingModule.init hands out CallController as its
 * implementation. Configuration comes first: configure sets the session, licences and delegate,
 * and updateConfiguration swaps in a newer XML later. Calls, DTMF and the counts are used after
 * that.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.notification.AppNotificationManager;
import com.belrito.android.xsilibrary.XsiRequestManager;

import java.util.List;

/**
 * The calling module as the app sees it: configuration, calls, and the events it reports.
 */
public interface ICallController {

    void setCommunicationEventsListener(CommunicationEventsListener listener);

    void removeCommunicationEventsListener(CommunicationEventsListener listener);

    /** The number of unread voice mails. */
    int getVMCount();

    /**
     * Missed calls logged after the time the call history was last marked as seen.
     */
    int getNewMissedCallsCount();

    void setColorProvider(ColorProvider colorProvider);

    boolean isTablet();

    /**
     * Takes the configuration XML, the licences for device video and audio calls and for UVS video
     * and audio calls, the push and remote-office settings, the app's delegate, the XSI session and
     * the activity that call notifications open.
     */
    void configure(String configXml, boolean videoLicensed, boolean uvsVideoLicensed, boolean audioLicensed,
                   boolean uvsAudioLicensed, boolean pushEnabled, boolean ignoreRemoteOffice,
                   CallControllerDelegate delegate, XsiRequestManager requestManager, Class<?> homeActivity);

    /**
     * Replaces the XSI session; the asynchronous client is rebuilt from it on next use.
     */
    void recreateXsiManagers(XsiRequestManager requestManager);

    void updateConfiguration(String configXml, boolean videoLicensed, boolean uvsVideoLicensed,
                             boolean audioLicensed, boolean uvsAudioLicensed);

    /**
     * The controller's single SIP registration manager.
     */
    SipConnectionManager getSipConnectionManager();

    /** The calls that are up. */
    List<Call> getAllCalls();

    /** The call placed last that is still up, or null. */
    Call getCurrentCall();

    boolean isAudioEnabled();

    /** Sends a DTMF digit on the current call. */
    void sendDTMF(char digit);

    /**
     * With push on and no call up, drops the SIP registration.
     */
    void notifyApplicationOnBackground();

    AppNotificationManager getAppNotificationManager();

    /**
     * Hangs up the engine call with this id and notifies the listeners.
     */
    void endCall(String callId);

    void setLoggingInfo(boolean enabled, boolean writeToFile, String directory, String version);

    /** Ends the session. */
    void deinit();

    /** How the current call was asked for (1 voice, 2 video), or null with no call. */
    ICallRequestMode getChooserMode();

    /** Whether a call of the phone's own dialer is up. */
    boolean isNativeCallInProgress();
}
