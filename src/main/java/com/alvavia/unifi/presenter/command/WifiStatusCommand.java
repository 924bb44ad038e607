/*
 * Wraps a Wi-Fi status query as a BLE command: execute asks the utility for the status, and
 * timeout or error reports the Wi-Fi connection error values back to it.
 */
package com.alvavia.unifi.presenter.command;

import com.alvavia.unifi.presenter.utility.BleUtility;

public class WifiStatusCommand implements IBleCommand{
    public static final String TAG = "WifiStatusCommand";

    private BleUtility mBleUtility = null;

    public WifiStatusCommand(BleUtility bleUtility){
        mBleUtility = bleUtility;
    }

    @Override
    public void execute() {
        // The query is always started with NoError as its error argument.
        mBleUtility.getWifiStatus(CommandError.NoError);
    }

    @Override
    public void timeout() {
        mBleUtility.onCommandError(CommandError.WifiConnectionTimeout);
    }

    @Override
    public void error() {
        mBleUtility.onCommandError(CommandError.WifiConnectionAuthenticationFailed);
    }

    @Override
    public String getBleCommandName() {
        return TAG;
    }
}
