/*
 * Shows one light's settings and status. The constructor binds MainService; once it connects, the
 * presenter finds the device by name, registers connection, message and network listeners, asks
 * the device for status and info, and fills one shared LightSettingsData that the view reads
 * through getData(). Listener callbacks write the device's answers into that data and call
 * updateStatus() to redraw. setAction() passes user actions on to the Device. onDestroy() removes
 * the listeners and unbinds, so it must come after the constructor, as the last call.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.interfaces.ILightSettingsPresenter;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.listener.IConnectionStatusListener;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.service.NetworkDiscoveryManager;
import com.alvavia.unifi.presenter.utility.Configuration;
import com.alvavia.unifi.presenter.utility.ConnectionMessageParser;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.LocateController;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.ILightSettingsView;

/**
 * Implements LocateController.ITimerRegistration so the locate timer can call onTimeUp() back once
 * this presenter is handed to setTimer().
 */
public class LightSettingsPresenter implements ILightSettingsPresenter, LocateController.ITimerRegistration {
    private static final String TAG = "LightSettingsPresenter";

    private ILightSettingsView mILightSettingsView;
    /**
     * Created once in the constructor and returned by getData(); every callback writes into this
     * same object, and the view sees a change only after updateStatus().
     */
    private LightSettingsData mLightSettingsData;
    private Context mContext;

    /**
     * Key used to look the device up in DeviceManager, both at bind time and again after a
     * reconnect.
     */
    private String mDeviceName;
    /**
     * Null until onServiceConnected runs.
     */
    private Device mDevice;

    /**
     * Set from the binder and cleared when the service disconnects; FirmwareUpgrade takes its
     * worker thread handler.
     */
    private MainService mService;
    private DeviceManager mDeviceManager;
    private ConnectionManager mConnectionManager;
    private NetworkDiscoveryManager mNetworkDiscoveryManager;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder MainService returns is a MainService.MainBinder, which gives the service
            // instance itself.
            mService = ((MainService.MainBinder) service).getService();
            mDeviceManager = mService.getDeviceManager();
            mDevice = mDeviceManager.getDevice(mDeviceName);

            mConnectionManager = mService.getConnectionManager();
            // These registrations are undone in onDestroy(), which checks each manager for null
            // first.
            mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.addConnectionListener(mIConnectionListener);

            mNetworkDiscoveryManager = mService.getNetworkDiscoveryManager();
            mNetworkDiscoveryManager.addNetworkStatusListener(mINetworkStatusListener);

            // These only send requests; the answers come back through onResponse() and
            // onMessageGot() and fill energy, uptime, firmware and Wi-Fi.
            mDevice.getStatus();
            mDevice.getInfo();

            mLightSettingsData.mName = mDevice.getShowingName();
            mLightSettingsData.mMac = mDevice.getMacAddress();
            // The network field is set to the "disable" text here and nowhere else in this class.
            mLightSettingsData.mNetwork = mContext.getString(R.string.light_settings_network_disable);
            mLightSettingsData.mModel = Configuration.getModelName(mDevice.getName());
            mLightSettingsData.mIp = mDevice.getIp();
            mLightSettingsData.mOnline = mDevice.getConnected();
            mLightSettingsData.mAdopted = mDevice.getAdopted();
            mLightSettingsData.mBluetooth = mDevice.getBleEnabled();

            if (mILightSettingsView != null) {
                mILightSettingsView.updateStatus();
            }

            // Takes the snapshot that isAttributeChange() later compares against.
            mDevice.cacheAttributes();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        @Override
        public void onConnectionChanged(Device device, boolean connected) {
            // Skips events for other devices (matched by name) and events that arrive before the
            // device has been found.
            if (mILightSettingsView == null || mDevice == null || !mDevice.getName().equals(device.getName())) {
                return;
            }

            mLightSettingsData.mOnline = connected;
            if (connected) { //refresh the current device
                // Takes the device from DeviceManager again by name, so later calls use whatever
                // object the manager holds now.
                mDevice = mDeviceManager.getDevice(mDeviceName);
            }
            // The online flag is stored even while the view is hidden, but the view redraws only
            // when it is visible.
            if (mILightSettingsView.getVisibility()) {
                mILightSettingsView.updateStatus();
            }
        }

        @Override
        public void onMessageGot(Device device, String topic, String message) {
            // Only messages from this presenter's device reach the parser.
            if (mDevice.getName().equals(device.getName())) {
                parseDeviceMessage(topic, message);
            }
        }
    };

    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override
        public void onResponse(Device device, Topic topic, String response) {
            // Responses that arrive while the view is hidden are dropped and nothing is stored,
            // unlike in the connection status listener.
            if (mILightSettingsView == null || !mILightSettingsView.getVisibility()) {
                return;
            }
            if (mDevice == null || device == null || !mDevice.getName().equals(device.getName())) {
                return;
            }
            // Every case reads the value back from mDevice except SetName, which stores the
            // response text itself.
            switch (topic) {
                case GetInfo:
                    mLightSettingsData.mTime = mDevice.getUptime();
                    mLightSettingsData.mFirmware = mDevice.getFirmware();
                    mLightSettingsData.mWifi = mDevice.getConnectedWifi();
                    // A null or empty SSID is shown as the localized "not connected" text.
                    if (mLightSettingsData.mWifi == null || mLightSettingsData.mWifi.isEmpty()) {
                        mLightSettingsData.mWifi = mContext.getString(R.string.light_settings_wifi_not_connected);
                    }
                    mLightSettingsData.mWifiQuality = mDevice.getConnectedWifiQuality();
                    // Only ever set to true in this class and never back to false; setAction()
                    // checks it before a FirmwareUpgrade.
                    if (mDevice.getFirmwareUpdateStatus() == Device.FirmwareUpdateStatus.NeedUpdate) {
                        mLightSettingsData.mFirmwareNeedUpdate = true;
                    }
                    mLightSettingsData.mConnectionType = mDevice.getOutgoingInterface();
                    break;
                case GetStatus:
                    mLightSettingsData.mEnergy = mDevice.getEnergy();
                    break;
                case SetName:
                    mLightSettingsData.mName = response;
                    break;
                case BleEnabled:
                    mLightSettingsData.mBluetooth = mDevice.getBleEnabled();
                    break;
                default:
            }
            if (mILightSettingsView != null) {
                mILightSettingsView.updateStatus();
            }
        }

        // Failed requests change nothing on screen.
        @Override
        public void onFailure(Device device, Topic topic, String response) {
        }
    };

    //  network status listener
    private NetworkDiscoveryManager.INetworkStatusListener mINetworkStatusListener = new NetworkDiscoveryManager.INetworkStatusListener() {
        @Override
        public void onNetworkStatusChanged(boolean networkAvailable) {
            if (mILightSettingsView == null) {
                return;
            }

            //  without network the light is shown as offline
            if (!networkAvailable) {
                // Only a lost network is acted on here; the light shows online again only through
                // onConnectionChanged().
                mLightSettingsData.mOnline = false;
                if (mILightSettingsView.getVisibility()) {
                    mILightSettingsView.updateStatus();
                }
            }
        }
    };

    public LightSettingsPresenter(ILightSettingsView lightSettingsView, Context context, String deviceName) {
        mILightSettingsView = lightSettingsView;
        mContext = context;
        mDeviceName = deviceName;
        mLightSettingsData = new LightSettingsData();

        // Binding is asynchronous, so the device and the managers stay null until
        // onServiceConnected; BIND_AUTO_CREATE starts the service if it is not running.
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        // Clearing the timer stops onTimeUp() calls after destruction.
        mLightSettingsData.mLocateController.setTimer(null);
        // The managers are null if the service never connected, so the listeners are removed only
        // when they were added.
        if (mConnectionManager != null) {
            mConnectionManager.removeGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.removeConnectionListener(mIConnectionListener);
        }
        if (mNetworkDiscoveryManager != null) {
            mNetworkDiscoveryManager.removeNetworkStatusListener(mINetworkStatusListener);
        }
        // Pairs with the bindService() call in the constructor.
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public LightSettingsData getData() {
        return mLightSettingsData;
    }

    @Override
    public void setAction(final Action action) {
        switch (action.actionType) {
            case SetName:
                if (mDevice == null || mDeviceManager == null) {
                    Log.e(TAG, "setAction(), SetName action, invalid parameter");
                    return;
                }
                // Renames only when the current name is non-null and differs. For example,
                // "Kitchen" with action "Hall" is set, stored and saved through updateDevice();
                // "Kitchen" again only refreshes the view.
                if (mDevice.getShowingName() != null && !mDevice.getShowingName().equals(action.name)) {
                    mDevice.setShowingName(action.name);
                    mLightSettingsData.mName = mDevice.getShowingName();
                    mDeviceManager.updateDevice(mDevice);
                }
                if (mILightSettingsView != null) {
                    mILightSettingsView.updateStatus();
                }
                break;
            case Locate:
                // Toggles locating: if it is running, stop it and clear the timer; otherwise start
                // it and register this presenter to get onTimeUp().
                if (mLightSettingsData.mLocateController.getIsLocating()) {
                    mDevice.stopLocate();
                    mLightSettingsData.mLocateController.setTimer(null);
                } else {
                    mDevice.locate();
                    mLightSettingsData.mLocateController.setTimer(this);
                }
                if (mILightSettingsView != null) {
                    mILightSettingsView.updateStatus();
                }
                break;
            case FactoryReset:
                // A factory reset also clears the device's statistics.
                mDevice.factoryReset();
                mDevice.clearStatistics();
                break;
            case FirmwareUpgrade:
                // Ignored until an info answer has reported that the firmware needs an update.
                if (!mLightSettingsData.mFirmwareNeedUpdate) {
                    return;
                }
                Log.d(TAG, "firmware upgrade called");
                mDevice.firmwareUpgrade(mService.getWorkerThreadHandler());
                break;
            case Reboot:
                // Needs the service to be connected, which the presence of the connection manager
                // shows.
                if (mConnectionManager == null) {
                    return;
                }
                Log.d(TAG, "reboot called");
                mDevice.reboot();
                break;
            case FirmwareUpdateChannelChange:
                mDevice.firmwareUpdateChannelChange(action.firmwareUpdateChannel);
                break;
            case EnableBluetooth:
                // The local flag changes at once, without waiting for the device; a later
                // BleEnabled response or ble_enable message replaces it with
                // mDevice.getBleEnabled().
                mDevice.setBleEnabled(action.mBluetoothEnabled, true);
                mLightSettingsData.mBluetooth = action.mBluetoothEnabled;
                break;
            case SaveConfig:
                mDevice.saveConfig();
                break;
        }
    }

    @Override
    public boolean isAttributeChange() {
        // False until the device is found; after that, the result compares against the snapshot
        // taken by cacheAttributes().
        return mDevice != null && mDevice.compareAttributes();
    }

    @Override
    public void onTimeUp() {
        // Redraws the view when the locate timer runs out, so the view can show that locating has
        // stopped.
        if (mILightSettingsView != null) {
            mILightSettingsView.updateStatus();
        }
    }

    // according to the device message, update the local cache
    private void parseDeviceMessage(String topic, String message) {
        // Same rule as onResponse: while the view is hidden, messages are dropped, not stored.
        if (mILightSettingsView == null || !mILightSettingsView.getVisibility()) {
            return;
        }

        switch (topic) {
            case "v2/rsp/get/device": {
                String target = ConnectionMessageParser.getString(message, "target");
                // Only "status" and "info" are read; any other target falls through to the view
                // refresh at the end.
                switch (target) {
                    case "status": {
                        double energy = ConnectionMessageParser.getDouble(message, "energy");
                        // The reported energy is divided by 1000 before it is shown, so 2500
                        // becomes "2.5".
                        mLightSettingsData.mEnergy = String.valueOf(energy / 1000.0);
                        mLightSettingsData.mBluetooth = mDevice.getBleEnabled();
                        break;
                    }
                    case "info": {
                        mLightSettingsData.mModel = Configuration.getModelName(ConnectionMessageParser.getString(message, "model"));
                        // Uptime is stored as the double that the message carries.
                        mLightSettingsData.mTime = ConnectionMessageParser.getDouble(message, "uptime");
                        mLightSettingsData.mFirmware = ConnectionMessageParser.getString(message, "version");
                        mLightSettingsData.mWifi = ConnectionMessageParser.getString(message, "linked_ssid");
                        if (mLightSettingsData.mWifi == null || mLightSettingsData.mWifi.isEmpty()) {
                            mLightSettingsData.mWifi = mContext.getString(R.string.light_settings_wifi_not_connected);
                        }
                        mLightSettingsData.mWifiQuality = ConnectionMessageParser.getInt(message, "link_quality");
                        if (mDevice.getFirmwareUpdateStatus() == Device.FirmwareUpdateStatus.NeedUpdate) {
                            mLightSettingsData.mFirmwareNeedUpdate = true;
                        }
                        mLightSettingsData.mConnectionType = mDevice.getOutgoingInterface();
                        break;
                    }
                }
                break;
            }
            case "v2/rsp/set/device": {
                // Putting the constant first means a missing target simply fails the match.
                if ("ble_enable".equals(ConnectionMessageParser.getString(message, "target"))) {
                    mLightSettingsData.mBluetooth = mDevice.getBleEnabled();
                }
                break;
            }
        }

        // The view is redrawn after every message from this device while it is visible, even when
        // the topic matched nothing.
        if (mILightSettingsView != null) {
            mILightSettingsView.updateStatus();
        }
    }
}
