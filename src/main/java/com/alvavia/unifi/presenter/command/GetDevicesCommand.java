/*
 * Wraps a device-list request as a BLE command that only a cloud-key utility can run; timeout and
 * error report SetupTimeout and SetupFailed to the utility.
 */
package com.alvavia.unifi.presenter.command;

import com.alvavia.unifi.presenter.utility.BleUtility;
import com.alvavia.unifi.presenter.utility.CloudKeyBleUtility;

public class GetDevicesCommand implements IBleCommand {
    public static final String TAG = "GetDevicesCommand";

    private BleUtility mBleUtility = null;

    public GetDevicesCommand(BleUtility bleUtility){
        mBleUtility = bleUtility;
    }

    @Override
    public void execute() {
        // For any utility that is not a CloudKeyBleUtility, including null, the request is not
        // sent.
        if (mBleUtility instanceof CloudKeyBleUtility){
            ((CloudKeyBleUtility)mBleUtility).getDevices();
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
