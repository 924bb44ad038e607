/*
 * Sets up a Cloud Key over BLE: each command method passes its work to a CloudKeyBleHelper made in
 * the constructor, and the helper reports back through the onDevice... result methods. A success
 * goes to the BleManager through onCommandSuccess, after which the base class's execute(false) is
 * called; a failure goes to onCommandError with a matching error kind. The constructor reads the
 * key's IPv4 address from its advertised service data. The device list from the last successful
 * fetch is kept in a list guarded by its own lock. The login defaults until setLoginInfo is
 * called, so that call must come before connectToDevice or setup for other credentials to be sent.
 */
package com.alvavia.unifi.presenter.utility;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;

import com.alvavia.android.ble.manager.BleDiscoveryManager;
import com.alvavia.unifi.presenter.command.IBleCommand;
import com.alvavia.unifi.presenter.service.BleManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

/**
 * @description BleUtility of a Cloud Key: its commands run over the HTTP proxy of the BLE layer
 * (CloudKeyBleHelper), whose results come back here and go on to the BleManager
 */

public class CloudKeyBleUtility extends BleUtility {
    private static final String TAG = "CloudKeyBleUtility";
    private static final String USER_DATA_GATT_SERVICE = "0000181c-0000-1000-8000-00805f9b34fb";
    /**
     * Only service data of exactly four bytes is taken as an address; any other length leaves mIp
     * empty.
     */
    private static final int IPV4_LENGTH = 4;
    private static final String DEFAULT_USERNAME = "ubnt";
    private static final String DEFAULT_PASSWORD = "ubnt";

    private BleManager mBleManager;
    private CloudKeyBleHelper mCloudKeyBleHelper;
    /**
     * Stays empty when the advertisement carries no usable address, so getIp() returns "" rather
     * than null.
     */
    private String mIp = "";
    private String mUsername = DEFAULT_USERNAME;
    private String mPassword = DEFAULT_PASSWORD;
    private Setup mSetup;
    private final List<DeviceInfo> mAggregatedDevices = new ArrayList<>();

    public CloudKeyBleUtility(Context context, BleManager bleManager, ScanResult scanResult, BluetoothDevice bluetoothDevice, String name, Observable<BleDiscoveryManager.DiscoveredDevice> bleStreamObservable) {
        super(context, bleManager, bluetoothDevice, name);
        mBleManager = bleManager;
        mCloudKeyBleHelper = new CloudKeyBleHelper(this, bleStreamObservable, name, getMac());

        // the Cloud Key advertises its IPv4 address in the user data service data
        ScanRecord scanRecord = scanResult.getScanRecord();
        byte[] address = scanRecord == null ? null : scanRecord.getServiceData(ParcelUuid.fromString(USER_DATA_GATT_SERVICE));
        if (address != null && address.length == IPV4_LENGTH) {
            // The & 0xff turns each signed byte into 0..255, so the bytes -64, -88, 1, 10 read as
            // 192.168.1.10.
            mIp = (address[0] & 0xff) + "." + (address[1] & 0xff) + "." + (address[2] & 0xff) + "." + (address[3] & 0xff);
        }
    }

    public String getIp() {
        return mIp;
    }

    public void setLoginInfo(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    public Setup getSetup() {
        return mSetup;
    }

    public void setSetup(Setup setup) {
        mSetup = setup;
    }

    public List<DeviceInfo> getAggregatedDevices() {
        // A copy is taken under the lock, so callers can iterate it while onDeviceGotten refills
        // the list.
        synchronized (mAggregatedDevices) {
            return new ArrayList<>(mAggregatedDevices);
        }
    }

    @Override
    public void connectToDevice() {
        Log.d(TAG, "connectToDevice(), name = " + getName());
        // Sends the credentials current at this call; setup() sends mUsername and mPassword again.
        mCloudKeyBleHelper.connect(mUsername, mPassword);
    }

    @Override
    public void disconnectToDevice() {
        Log.d(TAG, "disconnectToDevice(), name = " + getName());
        mCloudKeyBleHelper.disconnect();
    }

    public void getDevices() {
        mCloudKeyBleHelper.getDevices();
    }

    public void adoptDevices(List<String> devices) {
        mCloudKeyBleHelper.adoptDevices(devices);
    }

    public void setup(Setup setup) {
        // Kept before sending, so getSetup() still returns it after a failure or a two-factor
        // request and the setup can be sent again. The setup must not be null, and its null text
        // fields are sent as empty strings.
        mSetup = setup;
        mCloudKeyBleHelper.setup(setup.getControllerName(),
                setup.getCountry(),
                setup.getTimezone(),
                mUsername,
                mPassword,
                setup.getLocalUsername() == null ? "" : setup.getLocalUsername(),
                setup.getLocalPassword() == null ? "" : setup.getLocalPassword(),
                setup.getMail() == null ? "" : setup.getMail(),
                setup.getSSOEnabled(),
                setup.getSSOEnabled(),
                setup.getSSOUsername() == null ? "" : setup.getSSOUsername(),
                setup.getSSOPassword() == null ? "" : setup.getSSOPassword(),
                setup.getTwoFAToken());
    }

    // ---------------------------------------
    //       Results of CloudKeyBleHelper
    // ---------------------------------------
    public void onDeviceConnected(boolean success) {
        Log.d(TAG, "onDeviceConnected(), success = " + success);
        // A failure reports the error and returns, leaving the connected flag unchanged and
        // skipping execute(false).
        if (!success) {
            onCommandError(IBleCommand.CommandError.ConnectionFailed);
            return;
        }
        // The flag is set before the success is reported, so the BleManager sees the device as
        // connected when it is notified.
        setConnected(true);
        onCommandDone(IBleCommand.Command.Connection);
    }

    public void onDeviceDisconnected(boolean success) {
        Log.d(TAG, "onDeviceDisconnected(), success = " + success);
        if (!success) {
            onCommandError(IBleCommand.CommandError.DisconnectionFailed);
            return;
        }
        setConnected(false);
        onCommandDone(IBleCommand.Command.Disconnection);
    }

    public void onDeviceGotten(boolean success, CloudKeyBleHelper.DeviceInfo[] devices) {
        // The log reads devices.length, so the helper must pass a non-null array even on failure.
        Log.d(TAG, "onDeviceGotten(), success = " + success + ", devices = " + devices.length);
        if (!success) {
            onCommandError(IBleCommand.CommandError.GetDevicesFailed);
            return;
        }
        synchronized (mAggregatedDevices) {
            // Cleared and then refilled, so the list holds only the last successful result; a
            // failed fetch returns earlier and keeps the previous list.
            mAggregatedDevices.clear();
            for (CloudKeyBleHelper.DeviceInfo device : devices) {
                mAggregatedDevices.add(new DeviceInfo(device.getId()));
            }
        }
        onCommandDone(IBleCommand.Command.GetDevices);
    }

    public void onDeviceAdopted(boolean success) {
        Log.d(TAG, "onDeviceAdopted(), success = " + success);
        if (!success) {
            onCommandError(IBleCommand.CommandError.AdoptDevicesFailed);
            return;
        }
        onCommandDone(IBleCommand.Command.AdoptDevices);
    }

    public void onDeviceSetup(boolean success) {
        Log.d(TAG, "onDeviceSetup(), success = " + success);
        if (!success) {
            onCommandError(IBleCommand.CommandError.SetupFailed);
            return;
        }
        onCommandDone(IBleCommand.Command.Setup);
    }

    // The setup waits for the two-factor token: the queued commands are dropped and the link stays,
    // so that the setup can be sent again with the token
    public void onDeviceTwoFARequired() {
        Log.d(TAG, "onDeviceTwoFARequired()");
        cancelTimer();
        synchronized (mIBleCommands) {
            mIBleCommands.clear();
        }
        mBleManager.onCommandSuccess(this, IBleCommand.Command.SetupTwoFARequired);
        // Called without execute(false), because the queue was just emptied.
        mBleManager.onCommandExecuted(this);
    }

    private void onCommandDone(IBleCommand.Command command) {
        // Every success handler above goes through here: the success is reported first, and only
        // then is execute(false) called.
        mBleManager.onCommandSuccess(this, command);
        execute(false);
    }

    /**
     * Keeps only the id of each device returned by the helper.
     */
    public static class DeviceInfo {
        public final String deviceId;

        public DeviceInfo(String deviceId) {
            this.deviceId = deviceId;
        }
    }
}
