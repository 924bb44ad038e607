/*
 * Wraps a device connection as a BLE command: execute asks the utility to connect, and timeout or
 * error reports ConnectionTimeout or ConnectionFailed back to it.
 */
package com.alvavia.unifi.presenter.command;

import com.alvavia.unifi.presenter.utility.BleUtility;

/**
 * @description BleUtility connect to device command class
 */

public class ConnectCommand implements IBleCommand {
    public static final String TAG = "ConnectCommand";

    private BleUtility mBleUtility = null;

    /**
     * The utility is stored as given; every method dereferences it, so a null one throws on first
     * use.
     */
    public ConnectCommand(BleUtility bleUtility){
        mBleUtility = bleUtility;
    }

    @Override
    public void execute() {
        mBleUtility.connectToDevice();
    }

    @Override
    public void timeout() {
        mBleUtility.onCommandError(CommandError.ConnectionTimeout);
    }

    @Override
    public void error() {
        mBleUtility.onCommandError(CommandError.ConnectionFailed);
    }

    @Override
    public String getBleCommandName() {
        return TAG;
    }
}
