package com.alvavia.unifi.presenter.utility;

import com.alvavia.unifi.presenter.command.IBleCommand;

/**
 * A device found over BLE, as an item of the scanned devices list.
 */
public class BleInfo {
    public BleUtility mBleUtility;
    public String mName;
    public int mCommandSize;
    public IBleCommand.CommandError mCommandError;
    public boolean mSameConnectedSsid = false;
    public LocateController mLocateController = new LocateController();

    public BleInfo(BleUtility bleUtility) {
        mBleUtility = bleUtility;
        mName = bleUtility.getName();
        mCommandSize = bleUtility.mIBleCommands.size();
        mCommandError = bleUtility.getCommandError();
    }
}
