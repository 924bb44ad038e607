/*
 * Wraps a setup request as a BLE command: the Setup object given at construction is sent through a
 * cloud-key utility on execute, and timeout or error reports SetupTimeout or SetupFailed.
 */
package com.alvavia.unifi.presenter.command;

import com.alvavia.unifi.presenter.utility.BleUtility;
import com.alvavia.unifi.presenter.utility.CloudKeyBleUtility;
import com.alvavia.unifi.presenter.utility.Setup;

public class SetupCommand implements IBleCommand {
    public static final String TAG = "SetupCommand";

    private BleUtility mBleUtility = null;
    private Setup mSetup;

    public SetupCommand(BleUtility bleUtility, Setup setup){
        mBleUtility = bleUtility;
        mSetup = setup;
    }

    @Override
    public void execute() {
        // Setup exists only on CloudKeyBleUtility; any other utility, or null, leaves execute
        // without effect, though timeout and error still call the utility.
        if (mBleUtility instanceof CloudKeyBleUtility){
            ((CloudKeyBleUtility)mBleUtility).setup(mSetup);
        }
    }

    @Override
    public void timeout() {
        mBleUtility.onCommandError(CommandError.SetupTimeout);
    }

    @Override
    public void error() {
        mBleUtility.onCommandError(CommandError.SetupFailed);
    }

    @Override
    public String getBleCommandName() {
        return TAG;
    }
}
