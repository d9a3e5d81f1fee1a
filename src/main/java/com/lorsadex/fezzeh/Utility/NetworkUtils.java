/*
 * Reports whether the active network has a VPN transport. It returns false when the connectivity
 * service, the active network or its capabilities is unavailable, so an unknown state reads as no
 * VPN.
 */
package com.lorsadex.fezzeh.Utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;

public final class NetworkUtils {
    private NetworkUtils() {}

    public static boolean isVpnActive(@NonNull Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        Network active = cm.getActiveNetwork();
        if (active == null) return false;

        NetworkCapabilities caps = cm.getNetworkCapabilities(active);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }
}
