package com.evsania.kayaahmet.sarkilar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network and storage checks for the offline cache, on the application context.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** True when a network connection is up. */
    public static boolean isNetworkAvailable() {
        Context context = AndromoApplication.getAppContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** True when the app's files folder, which holds the cached tracks, can be read and written. */
    public static boolean isCacheAvailable() {
        Context context = AndromoApplication.getAppContext();
        File dir = context != null ? context.getFilesDir() : null;
        return dir != null && dir.isDirectory() && dir.canWrite();
    }
}
