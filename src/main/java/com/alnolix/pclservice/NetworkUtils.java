/*
 * Tells whether the device's active network uses a given kind of transport by reading the
 * NetworkCapabilities of ConnectivityManager's active network. Each public check returns false
 * when the connectivity service, the active network or its capabilities are unavailable.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

class NetworkUtils {

    public static boolean isConnected(Context pContext) {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        // Counts as connected when the active network has any of the listed transports, VPN
        // included. It does not check capabilities such as internet access or validation, so a
        // Wi-Fi network without internet still returns true.
        NetworkCapabilities capabilities = getNetworkCapabilities(connectivityManager);
        if (capabilities != null) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isWifiConnected(Context pContext) {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        NetworkCapabilities capabilities = getNetworkCapabilities(connectivityManager);
        if (capabilities != null) {
            // Wi-Fi Aware transports count as Wi-Fi here.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isMobileConnected(Context pContext) {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        NetworkCapabilities capabilities = getNetworkCapabilities(connectivityManager);
        if (capabilities != null) {
            // Only the active network is checked, so this returns false when cellular is up but
            // another network is active.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                result = true;
            }
        }
        return result;
    }

    private static NetworkCapabilities getNetworkCapabilities(ConnectivityManager pConnectivityManager) {
        if (pConnectivityManager == null) return null;
        // getActiveNetwork returns null when there is no default network, and each public check
        // turns that into false.
        Network currentNetwork = pConnectivityManager.getActiveNetwork();
        if (currentNetwork == null) return null;
        return pConnectivityManager.getNetworkCapabilities(currentNetwork);
    }

    @SuppressWarnings("unused")
    private static boolean isConnected(ConnectivityManager connectivityManager, int pNetworkType) {
        NetworkInfo networkInfo;
        for (Network network : connectivityManager.getAllNetworks()) {
            try {
                networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() == pNetworkType && networkInfo.isConnected()) {
                    return true;
                }
            } catch (NullPointerException e) {
                // skip networks whose info cannot be read
            }
        }

        return false;
    }
}
