/*
 * Callback pair reporting whether a Wi-Fi connection attempt through a BleUtility succeeded or
 * failed.
 */
package com.alvavia.unifi.presenter.listener;

import com.alvavia.unifi.presenter.utility.BleUtility;

public interface IConnectToWifiListener {
    void onWifiConnected(BleUtility bleUtility);
    void onWifiConnectedFailed(BleUtility bleUtility);
}
