/*
 * Answers licence questions by matching lower-case phrases against the licence type names that the
 * session's XSI request manager returns. Every query reads the list again through getLicenseTypes,
 * and nothing is cached. With no session, or when the read fails, the list is empty, so each has
 * method gives false, getLicenseType gives null and getUvsLicenseType gives "".
 */
package org.belrito.iris.util;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.iris.contacts.UserProfileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The licences of the signed-in user, as the XSI server of the session grants them. No licence is
 * granted in any other way.
 */
public class LicenseManager {

    private static final String TAG = Logger.tagOf(LicenseManager.class);
    private static final LicenseManager INSTANCE = new LicenseManager();

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    /** The client licence type for a tablet or a phone, or null when none is granted. */
    public String getLicenseType(boolean isTablet) {
        // The device kind chooses which of the two phrases is matched.
        return findLicenseType(isTablet ? "communicator tablet" : "communicator mobile");
    }

    /** The UVS licence type, such as "Collaborate-Video"; empty when none is granted. */
    public String getUvsLicenseType() {
        String type = findLicenseType("collaborate");
        return type == null ? "" : type;
    }

    public boolean hasVoiceMailLicense() {
        return findLicenseType("voice mail") != null;
    }

    // Settings: the features behind a licence

    public boolean hasCallForwardAlwaysLicense() {
        return findLicenseType("call forwarding always") != null;
    }

    public boolean hasDoNotDisturbLicense() {
        return findLicenseType("do not disturb") != null;
    }

    public boolean hasCallFromLicense() {
        return findLicenseType("call from") != null;
    }

    private String findLicenseType(String kind) {
        for (String type : readLicenseTypes()) {
            // A substring match in lower case: "Communicator Tablet Pro" matches "communicator
            // tablet", and the original text is returned. The first match in list order wins.
            if (type.toLowerCase(Locale.US).contains(kind)) {
                return type;
            }
        }
        return null;
    }

    private List<String> readLicenseTypes() {
        XsiRequestManager xsi = UserProfileManager.getInstance().getSession();
        try {
            return xsi == null ? new ArrayList<>() : xsi.getLicenseTypes();
        } catch (XsiException e) {
            // The failure is logged and read as no licence at all.
            Logger.error(TAG, "Can't read the licences", e);
            return new ArrayList<>();
        }
    }
}
