/*
 * Contract whose status refresh is driven by one of four ViewType values.
 */
package com.alvavia.unifi.view.interfaces;

public interface IDevicesScannerView extends IBaseView {

    void updateStatus(ViewType viewType);

    enum ViewType {
        Progressing, Devices, NoDevice, BluetoothDisabled
    }
}
