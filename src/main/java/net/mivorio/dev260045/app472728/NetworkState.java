package net.mivorio.dev260045.app472728;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Static answers about the network and the download cache. It holds the app context that the
 * cache classes need where none is passed in; AudioCacheService and the loader, saver and
 * updater set it when they are created. Until then there is no context, and every check
 * answers false.
 */
public final class NetworkState {

    private static volatile Context appContext;

    private NetworkState() {
    }

    /**
     * Keeps the application context of context. Null is ignored.
     */
    static void setContext(Context context) {
        if (context != null) {
            Context applicationContext = context.getApplicationContext();
            appContext = applicationContext != null ? applicationContext : context;
        }
    }

    /**
     * The app context, or null while none is known.
     */
    static Context getContext() {
        return appContext;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Whether files on disk may count as downloaded: true when the cache directory exists, or
     * can be made, and is writable.
     */
    public static boolean isCachingAllowed() {
        File directory = AudioCacheMap.audioDirectory();
        if (directory == null) {
            return false;
        }
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }
        return directory.isDirectory() && directory.canWrite();
    }

    /**
     * Whether queued downloads may start now.
     */
    public static boolean isDownloadAllowed() {
        return isConnected();
    }
}
