/*
 * Answers whether the device has a connected network right now, asking the system connectivity
 * service; it keeps no state.
 */
package com.lanteria.eduapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {

    /**
     * @return whether the device has a connected network
     */
    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null, so the answer is false before isConnected is
        // asked.
        return info != null && info.isConnected();
    }
}
