package com.free.kpopbts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * The application's context; AudioCacheService.onCreate sets it.
     */
    static Context context;

    /**
     * Whether the device has a connected network.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
