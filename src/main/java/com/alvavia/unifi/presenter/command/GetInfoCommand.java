/*
 * Wraps an info query as a BLE command: the argument string given at construction goes to the
 * utility's getInfo on execute, and timeout or error reports ConnectionTimeout or
 * ConnectionFailed.
 */
package com.alvavia.unifi.presenter.command;

import com.alvavia.unifi.presenter.utility.BleUtility;

public class GetInfoCommand implements IBleCommand {
    public static final String TAG = "GetInfoCommand";

    /**
     * A key a caller can pass as the argument; the command forwards whatever string it gets.
     */
    public static final String FW_VERSION = "fwversion";

    private BleUtility mBleUtility = null;
    private String mArgument = null;

    public GetInfoCommand(BleUtility bleUtility, String argument) {
        mBleUtility = bleUtility;
        mArgument = argument;
    }

    @Override
    public void execute() {
        mBleUtility.getInfo(mArgument);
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
