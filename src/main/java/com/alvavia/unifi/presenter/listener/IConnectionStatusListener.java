/*
 * Callback for a device's connection state changes and for messages received for it under a string
 * topic.
 */
package com.alvavia.unifi.presenter.listener;

import com.alvavia.unifi.presenter.utility.Device;

public interface IConnectionStatusListener {
    void onConnectionChanged(Device device, boolean isConnected);
    void onMessageGot(Device device, String topic, String message);
}
