package org.belrito.iris.contacts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
        return network != null && network.isConnected() ? network : null;
    }
}
