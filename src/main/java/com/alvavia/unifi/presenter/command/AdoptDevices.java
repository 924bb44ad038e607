/*
 * Wraps a device-adoption request as a BLE command: execute forwards the stored MAC list to the
 * utility, while timeout and error each report one adoption-specific CommandError back to that
 * same utility.
 */
package com.alvavia.unifi.presenter.command;

import com.alvavia.unifi.presenter.utility.BleUtility;
import com.alvavia.unifi.presenter.utility.CloudKeyBleUtility;

import java.util.List;

/**
 * @description BleUtility command class to adopt new devices
 */

public class AdoptDevices implements IBleCommand {
    public static final String TAG = "AdoptDevices";

    private BleUtility mBleUtility = null;
    private List<String> mMacs;

    public AdoptDevices(BleUtility bleUtility, List<String> macs){
        mBleUtility = bleUtility;
        mMacs = macs;
    }

    @Override
    public void execute() {
        // Adoption exists only on CloudKeyBleUtility, so for any other BleUtility, or a null one,
        // execute sends nothing.
        if (mBleUtility instanceof CloudKeyBleUtility){
            ((CloudKeyBleUtility)mBleUtility).adoptDevices(mMacs);
        }
    }

    @Override
    public void timeout() {
        mBleUtility.onCommandError(CommandError.AdoptDevicesTimeout);
    }

    @Override
    public void error() {
        mBleUtility.onCommandError(CommandError.AdoptDevicesFailed);
    }

    @Override
    public String getBleCommandName() {
        return TAG;
    }
}
