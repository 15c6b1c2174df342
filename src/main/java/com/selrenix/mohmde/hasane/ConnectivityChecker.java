/*
 * Tells whether the active network is connected, through the static context, which must be set
 * before isConnected is called or the call throws.
 */
package com.selrenix.mohmde.hasane;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker {

    /** The application context, handed on by AudioCacheService.onCreate. */
    static Context context;

    public static boolean isConnected() {
        ConnectivityManager manager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
