/*
 * Callback contract for a Bluetooth LE device session: connection outcome, disconnection, results
 * of commands run through a BleUtility, and the Wi-Fi networks scanned through it.
 */
package com.alvavia.unifi.presenter.listener;

import com.alvavia.unifi.presenter.command.IBleCommand;
import com.alvavia.unifi.presenter.utility.BleUtility;
import com.alvavia.unifi.presenter.utility.WifiInfo;

import java.util.List;

public interface IConnectToDeviceListener {
    void onDeviceConnected();
    void onDeviceConnectedFailed(BleUtility bleUtility);
    void onCommandExecuted(BleUtility bleUtility);
    /**
     * A success carries an IBleCommand.Command and an error carries an IBleCommand.CommandError.
     */
    void onCommandSuccess(BleUtility bleUtility, IBleCommand.Command readBleCommand);
    void onCommandError(BleUtility bleUtility, IBleCommand.CommandError readBleCommand);
    void onDeviceDisconnected();
    void onWifiScanned(List<WifiInfo> wifiInfoList);
    void onWifiScannedFailed();
}
