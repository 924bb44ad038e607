/*
 * Callback that hands over the list of devices found by network discovery.
 */
package com.alvavia.unifi.presenter.listener;

import com.alvavia.discovery.net.Device;

import java.util.List;

public interface IDiscoverDeviceListener {
    void onDevicesDiscovered(List<Device> deviceList);
}
