/*
 * Gathers the connectivity checks used before a feed load. The two static fields cache a
 * permission check in the process. isLocalUrl tells from a URL's host alone whether it points at
 * this device. isNetworkAvailable asks ConnectivityManager for the active network.
 */
package com.mivorio.dev137436.app252888;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/**
 * Connectivity checks before a feed load.
 */
public final class NetworkUtils {
    /** Whether hasNetworkStatePermission holds the answer yet; the callers check once a process. */
    public static boolean permissionChecked;

    /** Whether the app may read the network state (ACCESS_NETWORK_STATE). */
    public static boolean hasNetworkStatePermission;

    private NetworkUtils() {
    }

    /** True for a URL on this device: localhost or a loopback address. */
    public static boolean isLocalUrl(String url) {
        String host = Uri.parse(url).getHost();
        // A URL without a host, such as a file path, gives null and counts as not local. The
        // "127." prefix takes in the whole loopback range, not only 127.0.0.1.
        return host != null && (host.equalsIgnoreCase("localhost") || host.startsWith("127.") || host.equals("[::1]"));
    }

    /** True when a network is connected. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that is only connecting counts as unavailable.
        return info != null && info.isConnected();
    }
}
