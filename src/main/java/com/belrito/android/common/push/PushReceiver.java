/*
 * Splits incoming push broadcasts into two kinds. Token updates are stored and end the handling.
 * Server events become AppNotificationManager calls, each on a fresh thread.
 */
package com.belrito.android.common.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.notification.AppNotificationManager;
import com.belrito.push.PushService;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceStore;

/**
 * Receives what the push service sends this app: the device's token, which is kept for the push
 * registration ("KEY_GCM_TOKEN"), and the XSI server's events that the registration asks for. Of
 * those, "MWI" (with the unread count "newVM") tells of a voicemail and "NEW_CALL" of a call that
 * the call log now holds; the calling module's listeners hear them off the main thread.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String token = intent.getStringExtra(PushService.EXTRA_TOKEN);
        // A token broadcast carries no event, so returning here keeps it from being read as one.
        if (token != null) {
            PreferenceStore.putSecureString("KEY_GCM_TOKEN", token);
            return;
        }
        String event = intent.getStringExtra("event");
        AppNotificationManager notifications = CallController.getInstance().getAppNotificationManager();
        if ("MWI".equals(event)) {
            // A missing or non-numeric "newVM" gives 0 through parseInt's fallback.
            int count = AppUtils.parseInt(intent.getStringExtra("newVM"), 0);
            // A new thread per event keeps listener work off the main thread that runs onReceive;
            // events other than these two are ignored.
            new Thread(() -> notifications.notifyVoiceMailArrived(count)).start();
        } else if ("NEW_CALL".equals(event)) {
            new Thread(notifications::notifyMissedCallArrived).start();
        }
    }
}
