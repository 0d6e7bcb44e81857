package org.belrito.iris.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.belrito.android.xsilibrary.XsiCredentials;

import org.belrito.iris.contacts.UserProfileManager;
import org.belrito.iris.testing.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    @Test
    public void theSignedInUserHasNoLicence() throws Exception {
        TestSupport.resetServers();
        UserProfileManager.getInstance().createRequestManager(new XsiCredentials(TestSupport.USER,
                TestSupport.PASSWORD, 0, TestSupport.SERVER, "/xsi-actions", false));

        LicenseManager licenses = LicenseManager.getInstance();
        assertNull(licenses.getLicenseType(false));
        assertNull(licenses.getLicenseType(true));
        assertEquals("", licenses.getUvsLicenseType());
        assertFalse(licenses.hasVoiceMailLicense());
    }
}
