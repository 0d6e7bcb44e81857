/*
 * Reports whether chat attachments can be sent, based on the configuration held by ConfigManager.
 */
package org.belrito.iris.contacts;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import org.belrito.iris.http.ConfigManager;

/**
 * Files sent in chats, which go through the attachments server of the configuration.
 */
public class AttachmentManager {

    private static final AttachmentManager INSTANCE = new AttachmentManager();

    public static AttachmentManager getInstance() {
        return INSTANCE;
    }

    public boolean isAttachmentSupported() {
        ConfigDetailsBean config = ConfigManager.getInstance().getConfigDetails();
        // Without a configuration the answer is false; otherwise it is the attachment detail's
        // enabled flag.
        return config != null && config.getAttachmentDetail().isEnabled();
    }
}
