package com.alvavia.unifi.presenter.utility;

/**
 * An item of the devices list: a device known on the network or by the controller (mDevice),
 * or a device only found over BLE (mBleInfo).
 */
public class BleDevice {
    public Device mDevice;
    public BleInfo mBleInfo;
    public LocateController mLocateController = new LocateController();
    public boolean mSeparator = false;

    public BleDevice(Device device) {
        mDevice = device;
    }
}
