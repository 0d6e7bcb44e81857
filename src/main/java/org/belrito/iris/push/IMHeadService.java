/*
 * Minimal started-only Service with no other code; onBind returns null, so no client can bind to
 * it.
 */
package org.belrito.iris.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The chat heads drawn over other apps while the user chats; the settings stop it when chat heads
 * are switched off. Nothing starts it in this build, so it draws nothing.
 */
public class IMHeadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
