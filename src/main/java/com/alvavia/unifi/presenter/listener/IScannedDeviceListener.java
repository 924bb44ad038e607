/*
 * Callback telling whether a scan found the device behind a BleUtility.
 */
package com.alvavia.unifi.presenter.listener;

import com.alvavia.unifi.presenter.utility.BleUtility;

public interface IScannedDeviceListener {
    void onDeviceScanned(BleUtility bleUtility);
    void onDeviceNotScanned(BleUtility bleUtility);
}
