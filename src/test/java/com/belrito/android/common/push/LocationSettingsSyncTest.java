/*
 * Drives LocationSettingsSync.syncMobilityAndAnywhereSettings against a signed-in test server. It
 * checks the Anywhere locations, remote office and mobile identities that the sync switches, and
 * the single notification it shows. setUp gives the device its number and a connected Wi-Fi
 * network. Each test configures the CallController with a configuration XML whose voip-mode sets
 * the direction: disabled switches the phone's locations on, and enabled switches them off.
 */
package com.belrito.android.common.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.AnywhereLocation;

import java.util.Collections;

import org.belrito.iris.testing.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LocationSettingsSyncTest {

    /**
     * The device's own number, which the sync matches against the Anywhere locations.
     */
    private static final String OWN_NUMBER = "+12025550188";
    /**
     * VoIP off but selectable, the cellular case, in which the sync switches the locations on.
     */
    private static final String CELLULAR_MODE = "<config><services><calls>"
            + "<voip-mode enabled=\"false\" selectable=\"true\"/></calls></services></config>";
    /**
     * The same with VoIP on, in which the sync switches them off.
     */
    private static final String VOIP_MODE = "<config><services><calls>"
            + "<voip-mode enabled=\"true\" selectable=\"true\"/></calls></services></config>";

    private XsiRequestManager server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetServers();
        server = TestSupport.signedInRequestManager();
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(context.getSystemService(TelephonyManager.class)).setLine1Number(OWN_NUMBER);
        // A connected Wi-Fi network is set active for the sync to see.
        Shadows.shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The active state of the location with that number; a missing location fails the test with an
     * AssertionError.
     */
    private boolean anywhereActive(String number) throws Exception {
        for (AnywhereLocation location : server.getAnywhereData().getLocations()) {
            if (location.getPhoneNumber().equals(number)) {
                return location.isActive();
            }
        }
        throw new AssertionError("no location " + number);
    }

    @Test
    public void enablesWithoutVoipThenDisablesWithVoip() throws Exception {
        // All flags false, so remote office takes part in the sync.
        CallController.getInstance().configure(CELLULAR_MODE, false, false, false, false, false, false, null, server, null);

        LocationSettingsSync.syncMobilityAndAnywhereSettings();

        assertTrue(anywhereActive(OWN_NUMBER));
        // Remote office and the first mobile identity are switched on along with Anywhere.
        assertTrue(server.getRemoteOfficeData(205).isActive());
        assertTrue(server.getMobileIdentities().get(0).isActive());
        // The whole sync shows exactly one notification text.
        assertEquals(Collections.singletonList("Anywhere and Remote Office were switched on for this phone."),
                TestSupport.notificationTexts());

        // the shown notifications come in no set order: the first is put away
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
        // The same server with VoIP on reverses what the first sync did.
        CallController.getInstance().configure(VOIP_MODE, false, false, false, false, false, false, null, server, null);
        LocationSettingsSync.syncMobilityAndAnywhereSettings();

        assertFalse(anywhereActive(OWN_NUMBER));
        assertTrue("another number's location is left alone", anywhereActive("+12025550142"));
        assertFalse(server.getRemoteOfficeData(205).isActive());
        assertFalse(server.getMobileIdentities().get(0).isActive());
        assertEquals(Collections.singletonList("Anywhere, Mobility and Remote Office were switched off while VoIP is active."),
                TestSupport.notificationTexts());
    }

    @Test
    public void remoteOfficeIgnoredWhenTheControllerSaysSo() throws Exception {
        // With the sixth flag true, the controller tells the sync to leave remote office alone.
        CallController.getInstance().configure(CELLULAR_MODE, false, false, false, false, false, true, null, server, null);

        LocationSettingsSync.syncMobilityAndAnywhereSettings();

        // Remote office stays off, and the notification names Anywhere alone.
        assertFalse(server.getRemoteOfficeData(205).isActive());
        assertEquals(Collections.singletonList("Anywhere was switched on for this phone."),
                TestSupport.notificationTexts());
    }

    @Test
    public void noMatchingLocationWarnsTheUser() throws Exception {
        // A number that matches no Anywhere location.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setLine1Number("+12025550999");
        // The mobile identity "1" is switched off beforehand.
        server.setMobileIdentityActive("1", false);
        CallController.getInstance().configure(CELLULAR_MODE, false, false, false, false, false, false, null, server, null);

        LocationSettingsSync.syncMobilityAndAnywhereSettings();

        assertEquals(Collections.singletonList("No call location is active for this phone's number."),
                TestSupport.notificationTexts());
    }
}
