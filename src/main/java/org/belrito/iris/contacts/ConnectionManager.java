/*
 * Checks whether the device has a connected active network. It can also broadcast a local refresh
 * so listening screens re-check their connectivity.
 */
package org.belrito.iris.contacts;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import org.belrito.iris.app.IrisApp;

/**
 * Tells whether the device is online.
 */
public class ConnectionManager {

    private static final ConnectionManager INSTANCE = new ConnectionManager();

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    public boolean isConnected(Context context) {
        return getActiveNetworkInfo(context) != null;
    }

    /** The network in use, null when offline. */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // An active network that is not connected counts as offline, so callers only ever get null
        // or a connected network.
        return network != null && network.isConnected() ? network : null;
    }

    // Screens (BaseFragment): tell them the network state again

    /** The local broadcast that refresh sends; the screens hear it as a connectivity change. */
    public static final String ACTION_REFRESH = "connection_refresh";

    /** Tells the started screens the network state again. */
    public static void refresh() {
        // Needs the application to have been created, since IrisApp.getContext is null before
        // that.
        LocalBroadcastManager.getInstance(IrisApp.getContext()).sendBroadcast(new Intent(ACTION_REFRESH));
    }
}
