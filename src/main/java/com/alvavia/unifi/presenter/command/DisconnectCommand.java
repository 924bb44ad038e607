/*
 * Wraps a device disconnection as a BLE command: execute asks the utility to disconnect, and
 * timeout or error reports DisconnectionTimeout or DisconnectionFailed back to it.
 */
package com.alvavia.unifi.presenter.command;

import com.alvavia.unifi.presenter.utility.BleUtility;

public class DisconnectCommand implements IBleCommand {
    public static final String TAG = "DisconnectCommand";

    private BleUtility mBleUtility = null;

    /**
     * The same utility both performs the disconnect and receives its errors.
     */
    public DisconnectCommand(BleUtility bleUtility){
        mBleUtility = bleUtility;
    }

    @Override
    public void execute() {
        mBleUtility.disconnectToDevice();
    }

    @Override
    public void timeout() {
        mBleUtility.onCommandError(CommandError.DisconnectionTimeout);
    }

    @Override
    public void error() {
        mBleUtility.onCommandError(CommandError.DisconnectionFailed);
    }

    @Override
    public String getBleCommandName() {
        return TAG;
    }
}
