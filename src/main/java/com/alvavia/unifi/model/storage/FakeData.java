/*
 * Offers one static method that takes a DeviceManager and leaves it unchanged.
 */
package com.alvavia.unifi.model.storage;

import com.alvavia.unifi.presenter.service.DeviceManager;

public class FakeData {

    public static void getFakeData(DeviceManager deviceManager) {

        for (int i = 1; i <= 100; i ++) {
        }
    }
}
