/*
 * Wraps a locate request as a BLE command: execute calls the utility's locate, and timeout or
 * error reports LocateTimeout or LocateFailed back to it.
 */
package com.alvavia.unifi.presenter.command;

import com.alvavia.unifi.presenter.utility.BleUtility;

public class LocateCommand implements IBleCommand {
    public static final String TAG = "LocateCommand";

    private BleUtility mBleUtility = null;

    /**
     * Stores the utility that both runs the request and receives its errors.
     */
    public LocateCommand(BleUtility bleUtility){
        mBleUtility = bleUtility;
    }

    @Override
    public void execute() {
        mBleUtility.locate();
    }

    @Override
    public void timeout() {
        mBleUtility.onCommandError(CommandError.LocateTimeout);
    }

    @Override
    public void error() {
        mBleUtility.onCommandError(CommandError.LocateFailed);
    }

    @Override
    public String getBleCommandName() {
        return TAG;
    }
}
