/*
 * Wraps a Wi-Fi scan as a BLE command: execute asks the utility to send the scan request, and
 * timeout or error reports ScanTimeout or ScanFailed back to it.
 */
package com.alvavia.unifi.presenter.command;

import com.alvavia.unifi.presenter.utility.BleUtility;

/**
 * @description BleUtility scan wifi command class
 */

public class ScanWifiCommand implements IBleCommand{
    public static final String TAG = "ScanWifiCommand";

    private BleUtility mBleUtility = null;

    public ScanWifiCommand(BleUtility bleUtility){
        mBleUtility = bleUtility;
    }

    @Override
    public void execute() {
        // execute returns nothing, so no scan result comes back through this command.
        mBleUtility.sendScanWifiCommand();
    }

    @Override
    public void timeout() {
        mBleUtility.onCommandError(CommandError.ScanTimeout);
    }

    @Override
    public void error() {
        mBleUtility.onCommandError(CommandError.ScanFailed);
    }

    @Override
    public String getBleCommandName() {
        return TAG;
    }
}
