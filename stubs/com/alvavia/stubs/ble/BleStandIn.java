// Stand-in for the radio between the phone and the BLE peripherals around it, on Robolectric's Bluetooth shadows: the
// phone's adapter switched on and the Bluetooth permissions granted, as a user does; each peripheral's advertisement
// (its name, the user data service 181c and that service's data if it has some), heard each second by the app's LE
// scans (ShadowBluetoothLeScanner); and the app's BluetoothGatt joined to the peripheral's BluetoothGattServer: the
// connection (ShadowBluetoothGatt and ShadowBluetoothGattServer, recorded in Robolectric's BluetoothConnectionManager),
// the services found, the MTU, the app's writes handed to the server as write requests, and the server's notifications
// delivered to the app. A peripheral is a BlePeripheral: an LED device (BleLedDevice) or a Cloud Key (BleCloudKey).
package com.alvavia.stubs.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BleStandIn {
    /** the phone, as the peripherals see it **/
    private static final String PHONE = "02:00:00:00:00:01";

    private final List<BlePeripheral> mDevices = new ArrayList<>();
    private final AtomicInteger mRequestIds = new AtomicInteger();
    private BluetoothAdapter mAdapter;

    /** Switches the phone's Bluetooth on and grants the app its permissions; then the peripherals start advertising. **/
    public BleStandIn start(Application context, BlePeripheral... devices) {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        mAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(mAdapter).setEnabled(true);
        shadowOf(mAdapter).setState(BluetoothAdapter.STATE_ON);
        for (BlePeripheral device : devices) {
            add(context, device);
        }
        return this;
    }

    private void add(Context context, BlePeripheral peripheral) {
        mDevices.add(peripheral);
        BluetoothGattServer server = peripheral.open(context);
        BluetoothDevice device = mAdapter.getRemoteDevice(peripheral.getAddress());
        shadowOf(device).setName(peripheral.getName());
        shadowOf(device).setGattConnectionInterceptor(gatt -> connect(gatt, peripheral, server));
        advertise(device, peripheral);
    }

    /** A peripheral advertises again and again (here each second): scans started since hear it too. **/
    private void advertise(BluetoothDevice device, BlePeripheral peripheral) {
        ScanResult result = advertisement(device, peripheral);
        shadowOf(mAdapter.getBluetoothLeScanner()).addScanResult(result);
        peripheral.radio().scheduleWithFixedDelay(() -> {
            for (ScanCallback callback : new ArrayList<>(shadowOf(mAdapter.getBluetoothLeScanner()).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(device, peripheral));
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /** An advertisement: its flags, the user data service 181c, its name and the service's data. **/
    private ScanResult advertisement(BluetoothDevice device, BlePeripheral peripheral) {
        byte[] name = peripheral.getName().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06, 3, 0x03, 0x1c, 0x18}, 0, 7);
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        byte[] data = peripheral.getServiceData();
        if (data != null) {
            record.write(data.length + 3);
            record.write(new byte[]{0x16, 0x1c, 0x18}, 0, 3);
            record.write(data, 0, data.length);
        }
        return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60,
                SystemClock.elapsedRealtimeNanos());
    }

    /** The app asked to connect to the peripheral: the link comes up a moment later, as over the air. **/
    private void connect(BluetoothGatt gatt, BlePeripheral peripheral, BluetoothGattServer server) {
        ShadowBluetoothGatt client = Shadow.extract(gatt);
        ShadowBluetoothGattServer peer = Shadow.extract(server);
        BluetoothGattCallback app = client.getGattCallback();
        BluetoothDevice phone = mAdapter.getRemoteDevice(PHONE);
        for (BluetoothGattService service : server.getServices()) {
            client.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    client.allowCharacteristicNotification(characteristic);
                }
            }
        }
        client.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    peer.notifyConnection(phone);
                } else {
                    peer.notifyDisconnection(phone);
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                peer.getGattServerCallback().onMtuChanged(phone, mtu);
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                peer.getGattServerCallback().onDescriptorWriteRequest(phone, mRequestIds.incrementAndGet(), descriptor,
                        false, true, 0, descriptor.getValue());
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                peer.notifyOnCharacteristicWriteRequest(phone, mRequestIds.incrementAndGet(), characteristic,
                        false, true, 0, characteristic.getValue());
                app.onCharacteristicWrite(g, characteristic, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                app.onCharacteristicRead(g, characteristic, value, status);
            }
        });
        peripheral.setCentral((characteristic, value) -> {
            if (client.isConnected() && !client.isClosed()) {
                characteristic.setValue(value);
                app.onCharacteristicChanged(gatt, characteristic, value);
            }
        });
        peripheral.radio().schedule(() -> client.notifyConnection(peripheral.getAddress()), 100, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        for (BlePeripheral device : mDevices) {
            device.close();
        }
    }
}
