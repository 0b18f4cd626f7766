/*
 * Answers whether downloads may start: a network must be connected and external storage mounted.
 * init must run first, and until it has, isConnected and so isDownloadAllowed return false.
 */
package com.mivorio.dev614087.app993736;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether cached files can be used and downloads may start.
 */
final class NetworkState {

    /**
     * Holds the application context, not the caller's, so a screen passed to init is not kept;
     * volatile lets other threads see the one write.
     */
    private static volatile Context appContext;

    private NetworkState() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Cached files are usable while the storage they lie on is mounted.
     */
    static boolean isCacheAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isDownloadAllowed() {
        return isConnected() && isCacheAllowed();
    }

    static boolean isConnected() {
        // Read once into a local so a later init cannot swap the context between the null check
        // and its use.
        Context context = appContext;
        if (context == null) {
            return false;
        }
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
