/*
 * Checks under Robolectric that each PermissionChecks query stays false until every permission it
 * needs is granted. Granting the first group leaves all four checks false, and adding the second
 * group turns them all true.
 */
package com.belrito.android.common.permissions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import org.belrito.iris.testing.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PermissionChecksTest {

    @Before
    public void setUp() throws Exception {
        // Resets the test servers so no state of an earlier test is left.
        TestSupport.resetServers();
    }

    @Test
    public void eachCheckNeedsAllItsPermissions() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // Nothing is granted at the start.
        assertFalse(PermissionChecks.hasRecordAudioPermission());

        // CAMERA, CALL_PHONE and READ_CONTACTS alone satisfy none of the camera, phone or contacts
        // checks, so each of them also needs a permission from the second grant.
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        assertFalse(PermissionChecks.hasCameraPermissions());
        assertFalse(PermissionChecks.hasPhonePermissions());
        assertFalse(PermissionChecks.hasContactsPermissions());

        app.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.GET_ACCOUNTS);
        assertTrue(PermissionChecks.hasRecordAudioPermission());
        assertTrue(PermissionChecks.hasCameraPermissions());
        assertTrue(PermissionChecks.hasPhonePermissions());
        assertTrue(PermissionChecks.hasContactsPermissions());
    }
}
