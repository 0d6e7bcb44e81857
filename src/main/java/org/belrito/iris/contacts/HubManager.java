/*
 * Answers whether the hub is available by reading the configuration details from ConfigManager on
 * every call; the singleton keeps no state of its own.
 */
package org.belrito.iris.contacts;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import org.belrito.iris.http.ConfigManager;

/**
 * The hub (the web workspace next to the chats), which the configuration switches on.
 */
public class HubManager {

    private static final HubManager INSTANCE = new HubManager();

    public static HubManager getInstance() {
        return INSTANCE;
    }

    public boolean isHubAvailable() {
        ConfigDetailsBean config = ConfigManager.getInstance().getConfigDetails();
        // With no configuration details yet, the answer is false and the hub detail is never read.
        return config != null && config.getHubConfigDetail().isUchubEnabled();
    }
}
