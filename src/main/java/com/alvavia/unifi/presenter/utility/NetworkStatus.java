/*
 * Two static queries of the device's connectivity, made through system services; the class keeps
 * no state between calls.
 */
package com.alvavia.unifi.presenter.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkStatus {
    private static final String TAG = "NetworkStatus";
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    /**
     * Return true if Wi-Fi or mobile network is connected.
     *
     * @param context
     * @return network is available or not
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }

        // Each known network is checked, and one connected Wi-Fi or mobile network is enough;
        // other types such as Ethernet or VPN do not count.
        for (Network network : manager.getAllNetworks()) {
            NetworkInfo networkInfo = manager.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.isConnected()
                    && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get SSID of the connected Wi-Fi, without quotation marks.
     *
     * @param context
     * @return ssid or null
     */
    public static String getNetworkSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }

        android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The system reports this placeholder when the SSID cannot be read, and it is treated the
        // same as no connection.
        if (wifiInfo == null || wifiInfo.getSSID() == null || UNKNOWN_SSID.equals(wifiInfo.getSSID())) {
            Log.d(TAG, "getNetworkSsid(), no Wi-Fi connected");
            return null;
        }
        // A UTF-8 SSID comes wrapped in double quotes; one leading and one trailing quote are
        // stripped, so "Home" becomes Home and an unquoted name passes unchanged.
        return wifiInfo.getSSID().replaceFirst("^\"", "").replaceFirst("\"$", "");
    }
}
