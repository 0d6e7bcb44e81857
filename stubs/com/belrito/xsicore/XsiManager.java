// Stand-in for the maker's XSI client SDK: the asynchronous XSI client (push registrations). Each
// call runs on its own thread against the in-process XsiServer and then calls the callback.
package com.belrito.xsicore;

import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiServer;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

public class XsiManager {
    public static class PushNotificationToken {
        public String m_name;
        public ArrayList<String> m_notificationEvents;
    }

    private final XsiCredentials credentials;

    public XsiManager(XsiCredentials credentials) {
        this.credentials = credentials;
    }

    private interface Request {
        // answers an HTTP status
        int run(JsonArray registrations);
    }

    private void answer(String registrationId, IResultCallback callback, Request request) {
        new Thread(() -> {
            XsiServer server = XsiServer.get();
            int status;
            Object data = registrationId;
            try {
                synchronized (server) {
                    server.authenticate(credentials);
                    status = request.run(server.state.getAsJsonArray("pushRegistrations"));
                }
            } catch (XsiException e) {
                status = e instanceof NetworkProblemException ? 0 : 401;
                data = e.getMessage();
            }
            callback.onRequestFinished(status >= 200 && status < 300 ? 0 : 1, new Variant(data), status,
                    new HashMap<>());
        }).start();
    }

    // the stand-in removes the whole registration; the second argument is not used
    public void deletePushNotificationRegistration(String registrationId, String tokenName,
                                                   IResultCallback callback) {
        answer(registrationId, callback, registrations -> {
            for (int i = 0; i < registrations.size(); i++) {
                if (registrations.get(i).getAsJsonObject().get("registrationId").getAsString().equals(registrationId)) {
                    registrations.remove(i);
                    return 200;
                }
            }
            return 404;
        });
    }

    // a registration with the same id is replaced
    public void newPushNotificationRegistration(String applicationId, String applicationVersion,
                                                String registrationId, String deviceOsType, String deviceOsVersion,
                                                PushNotificationToken[] tokens, IResultCallback callback) {
        answer(registrationId, callback, registrations -> {
            if (registrationId == null || registrationId.isEmpty()) {
                return 400;
            }
            JsonObject registration = new JsonObject();
            registration.addProperty("registrationId", registrationId);
            registration.addProperty("applicationId", applicationId);
            registration.addProperty("applicationVersion", applicationVersion);
            registration.addProperty("deviceOsType", deviceOsType);
            registration.addProperty("deviceOsVersion", deviceOsVersion);
            registration.add("tokens", new Gson().toJsonTree(tokens));
            for (int i = 0; i < registrations.size(); i++) {
                if (registrations.get(i).getAsJsonObject().get("registrationId").getAsString().equals(registrationId)) {
                    registrations.set(i, registration);
                    return 200;
                }
            }
            registrations.add(registration);
            return 201;
        });
    }
}
