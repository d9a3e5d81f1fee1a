/*
 * Returns false without a connectivity service or active network; otherwise defers to
 * InternetChecker to decide whether the internet is actually reachable.
 */
package com.lorsadex.fezzeh.Utility;

import android.content.Context;
import android.net.ConnectivityManager;

public class CheckInternet {
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) return false;
        if (connectivity.getActiveNetwork() == null) return false;
        return InternetChecker.isInternetAvailable();
    }
}
