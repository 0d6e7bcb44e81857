package com.belrito.android.common.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrito.push.PushService;

import org.belrito.iris.util.PreferenceStore;

/**
 * Receives what the push service sends this app: the device's token, which is kept for the push
 * registration ("KEY_GCM_TOKEN").
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String token = intent.getStringExtra(PushService.EXTRA_TOKEN);
        if (token != null) {
            PreferenceStore.putSecureString("KEY_GCM_TOKEN", token);
        }
    }
}
