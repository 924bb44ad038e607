/*
 * Wraps a Wi-Fi connection request as a BLE command: the WifiInfo given at construction goes to
 * the utility on execute, and a timeout or error is reported to the same utility.
 */
package com.alvavia.unifi.presenter.command;

import com.alvavia.unifi.presenter.utility.BleUtility;
import com.alvavia.unifi.presenter.utility.WifiInfo;

/**
 * @description BleUtility connect to wifi command class
 */

public class ConnectToWifiCommand implements IBleCommand {
    public static final String TAG = "ConnectToWifiCommand";

    private BleUtility mBleUtility = null;
    private WifiInfo mWifiInfo;

    public ConnectToWifiCommand(BleUtility bleUtility, WifiInfo wifiInfo){
        mBleUtility = bleUtility;
        mWifiInfo = wifiInfo;
    }

    @Override
    public void execute() {
        mBleUtility.connectToWifi(mWifiInfo);
    }

    @Override
    public void timeout() {
        mBleUtility.onCommandError(CommandError.WifiConnectionTimeout);
    }

    @Override
    public void error() {
        // Every failure here is reported as an authentication failure; the other Wi-Fi connection
        // error values are not raised by this class.
        mBleUtility.onCommandError(CommandError.WifiConnectionAuthenticationFailed);
    }

    @Override
    public String getBleCommandName() {
        return TAG;
    }
}
