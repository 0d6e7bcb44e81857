/*
 * Holds do not disturb and call forwarding always, each as a FeatureRequest that caches the last
 * value read from the server along with the session and time of that read. refresh and
 * setCallForwardingAlways run their server work on a new thread, then notify observers on the main
 * thread. needsRefresh tells callers when the cached value is too old. DoNotDisturbTask changes do
 * not disturb through a separate AsyncTask path and reports the result by local broadcast.
 */
package org.belrito.iris.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.CallForwardingData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.tconnect.R;

import org.belrito.iris.util.PreferenceStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's features on the XSI server that the settings show, by feature id: 200 do not disturb
 * (also kept as the stored "donotdisturb"), 201 call forwarding always. Each is read through its
 * request; when a refresh ends the observers hear "observer:dismissprogress".
 */
public class FeatureManager {

    public static final int DO_NOT_DISTURB = 200;
    public static final int CALL_FORWARDING_ALWAYS = 201;
    private static final String TAG = Logger.tagOf(FeatureManager.class);
    private static final Uri REFRESHED = Uri.parse("observer:dismissprogress");
    /**
     * One minute, the age after which needsRefresh asks for a fresh read.
     */
    private static final long MAX_AGE_MILLIS = 60000;
    private static final FeatureManager INSTANCE = new FeatureManager();

    /**
     * Copy-on-write, so observers can register or unregister while a notification is looping over
     * the list.
     */
    private final List<ContentObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Filled only in the constructor and read after that.
     */
    private final Map<Integer, FeatureRequest<?>> requests = new HashMap<>();

    private FeatureManager() {
        requests.put(DO_NOT_DISTURB, new FeatureRequest<>(xsi -> {
            boolean on = xsi.getDoNotDisturb();
            // Reading do not disturb also stores the value, which DoNotDisturbTask uses as its
            // fallback.
            PreferenceStore.putBoolean("donotdisturb", on);
            return on;
        }));
        requests.put(CALL_FORWARDING_ALWAYS, new FeatureRequest<>(XsiRequestManager::getCallForwardingAlways));
    }

    public static FeatureManager getInstance() {
        return INSTANCE;
    }

    public void registerObserver(ContentObserver observer) {
        observers.add(observer);
    }

    public void unregisterObserver(ContentObserver observer) {
        observers.remove(observer);
    }

    /** The request of the feature, null for a feature not kept here. */
    public FeatureRequest<?> getFeatureRequest(int featureId) {
        return requests.get(featureId);
    }

    /** Reads the feature again from the server off the main thread, then tells the observers. */
    public void refresh(FeatureRequest<?> request) {
        write(request, null);
    }

    /** Sets call forwarding always on the server, then reads it again as refresh does. */
    public void setCallForwardingAlways(CallForwardingData data) {
        write(requests.get(CALL_FORWARDING_ALWAYS), xsi -> xsi.setCallForwardingAlways(data));
    }

    private void write(FeatureRequest<?> request, XsiWrite change) {
        // The session is read on the calling thread before the worker starts and is used for both
        // the write and the reload.
        XsiRequestManager xsi = UserProfileManager.getInstance().getSession();
        new Thread(() -> {
            try {
                if (change != null && xsi != null) {
                    change.run(xsi);
                }
            } catch (XsiException e) {
                Logger.error(TAG, "Feature not set", e);
            }
            // With no session, load does nothing and the old value stays, but observers are still
            // notified.
            request.load(xsi);
            // The notification is posted to the main looper so observers handle it on the UI
            // thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                for (ContentObserver observer : observers) {
                    observer.dispatchChange(false, REFRESHED);
                }
            });
        }).start();
    }

    private interface XsiRead<T> {
        T run(XsiRequestManager xsi) throws XsiException;
    }

    private interface XsiWrite {
        void run(XsiRequestManager xsi) throws XsiException;
    }

    /** A feature's value as last read from the server, and the session that read it. */
    public static class FeatureRequest<T> {

        private final XsiRead<T> read;
        /**
         * These fields are volatile because load writes them on a worker thread while screens read
         * them on the main thread.
         */
        private volatile T data;
        private volatile XsiRequestManager session;
        private volatile long readAt;

        FeatureRequest(XsiRead<T> read) {
            this.read = read;
        }

        /** The value, null until read. */
        public T getData() {
            return data;
        }

        /** Never read, read in another session, or read over a minute ago. */
        public boolean needsRefresh() {
            // The session is compared by identity, so a new session object forces a re-read. For
            // example, a value read at time t needs refreshing at t + 60001 ms.
            return data == null || session != UserProfileManager.getInstance().getSession()
                    || System.currentTimeMillis() - readAt > MAX_AGE_MILLIS;
        }

        void load(XsiRequestManager xsi) {
            if (xsi == null) {
                return;
            }
            try {
                // The session and time are updated only after a successful read. A failed read
                // keeps the earlier value and its age.
                data = read.run(xsi);
                session = xsi;
                readAt = System.currentTimeMillis();
            } catch (XsiException e) {
                Logger.error(TAG, "Feature not read", e);
            }
        }
    }

    /**
     * Switches do not disturb on or off on the server, then broadcasts the server's value (the stored
     * one when the server can't be reached) under the action {@code R.string.call_fwd_donotdisturb},
     * extra "donotdisturb_value".
     */
    public static class DoNotDisturbTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        private final boolean on;

        public DoNotDisturbTask(Context context, boolean on) {
            // Keeps the application context so the task holds no reference to an activity.
            this.context = context.getApplicationContext();
            this.on = on;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            XsiRequestManager xsi = UserProfileManager.getInstance().getSession();
            try {
                if (xsi != null) {
                    xsi.setDoNotDisturb(on);
                    // Returns the value read back from the server after setting it, rather than
                    // the requested value.
                    return xsi.getDoNotDisturb();
                }
            } catch (XsiException e) {
                Logger.error(TAG, "Do not disturb not set", e);
            }
            // Reached when there is no session or a request fails.
            return PreferenceStore.getBoolean("donotdisturb", false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent(context.getString(R.string.call_fwd_donotdisturb)).putExtra("donotdisturb_value", result));
        }
    }
}
