/*
 * Two static checks: whether shared external storage is mounted for reading and writing, and
 * whether the device has a connected network at this moment.
 */
package com.mivorio.dev137436.app252888;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether downloads can be stored and fetched now.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    public static boolean isExternalStorageAvailable() {
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads go ahead only on a connected network. */
    public static boolean isDownloadAllowed() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network at all also returns false.
        return network != null && network.isConnected();
    }
}
