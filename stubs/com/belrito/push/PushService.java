// Stand-in for the push service: its SDK on the device and its server, in this process. The SDK
// asks the server for the app's token; the server issues one and keeps which app it reaches. A run
// or test sends a message as the app's server would (send). The token and each message reach the
// app as a broadcast to its own package with the action RECEIVE: EXTRA_TOKEN, or the message's data.
package com.belrito.push;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PushService {
    public static final String ACTION_RECEIVE = "com.belrito.push.RECEIVE";
    public static final String EXTRA_TOKEN = "token";

    // token -> the app it reaches
    private static final Map<String, Context> devices = new ConcurrentHashMap<>();

    // SDK: a new token for the app, which its receiver gets
    public static void requestToken(Context context) {
        String token = UUID.randomUUID().toString();
        devices.put(token, context.getApplicationContext());
        deliver(token, new Intent(ACTION_RECEIVE).putExtra(EXTRA_TOKEN, token));
    }

    // server: sends the data to the app that has the token; false for a token it never issued
    public static boolean send(String token, Map<String, String> data) {
        Intent message = new Intent(ACTION_RECEIVE);
        data.forEach(message::putExtra);
        return deliver(token, message);
    }

    private static boolean deliver(String token, Intent intent) {
        Context app = devices.get(token);
        if (app == null) {
            return false;
        }
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        return true;
    }
}
