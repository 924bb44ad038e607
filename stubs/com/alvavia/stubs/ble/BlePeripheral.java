// Stand-in for what the radio (BleStandIn) needs of a BLE peripheral: its advertised name, address and service data,
// its GATT server, the phone it notifies and the thread it answers on.
package com.alvavia.stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.content.Context;

import java.util.concurrent.ScheduledExecutorService;

public interface BlePeripheral {

    /** How the peripheral sends a notification to the phone that it is connected to. **/
    interface Central {
        void notify(BluetoothGattCharacteristic characteristic, byte[] value);
    }

    String getName();

    String getAddress();

    /** The data it advertises under the user data service 181c, or null. **/
    default byte[] getServiceData() {
        return null;
    }

    /** Opens its GATT server, as a peripheral does on Android. **/
    BluetoothGattServer open(Context context);

    void setCentral(Central central);

    ScheduledExecutorService radio();

    void close();
}
