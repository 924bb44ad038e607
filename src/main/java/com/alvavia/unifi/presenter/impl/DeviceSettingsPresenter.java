/*
 * Shows and edits the settings of one named device by binding to MainService and copying the
 * device's attributes into a DeviceSettingsData object. The view reads that object through getData
 * and redraws when told to with updateStatus. The constructor starts the bind, and
 * onServiceConnected then looks up the device and managers, registers three listeners, asks for
 * status and info, and fills the first values. Listener callbacks and user actions sent through
 * setAction all write into the same data object, and most refresh the view only while it is
 * visible. Until the service connects, mDevice and the managers are null, so most actions return
 * early; onDestroy unregisters the listeners and unbinds.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.device.Sensor;
import com.alvavia.unifi.presenter.interfaces.IDeviceSettingsPresenter;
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
import com.alvavia.unifi.view.interfaces.IDeviceSettingsView;

/**
 * Implementing ITimerRegistration lets this presenter be handed to the locate controller's
 * setTimer, which then calls onTimeUp on it.
 */
public class DeviceSettingsPresenter implements IDeviceSettingsPresenter, LocateController.ITimerRegistration {
    private static final String TAG = "DeviceSettingsPresenter";
    /**
     * Null until the service connects; it is looked up again by name each time the device reports
     * itself connected.
     */
    private Device mDevice;
    /**
     * Lookup key passed to the device manager, both at connect time and on reconnect.
     */
    private String mDeviceName;
    private Context mContext;
    private IDeviceSettingsView mIDeviceSettingsView;
    /**
     * Set on connect and cleared on disconnect; FirmwareUpgrade takes its worker thread handler
     * from here.
     */
    private MainService mService;
    /**
     * The single object returned by getData, so every write from a listener or action is what the
     * view sees on its next updateStatus.
     */
    private DeviceSettingsData mDeviceSettingsData;
    private DeviceSettingsData mDeviceSettingsDataPrevious;

    private ConnectionManager mConnectionManager;

    private DeviceManager mDeviceManager;

    private NetworkDiscoveryManager mNetworkDiscoveryManager;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the bind in the constructor targeting MainService.
            MainService.MainBinder binder = (MainService.MainBinder) service;
            mService = binder.getService();
            mDeviceManager = mService.getDeviceManager();
            mDevice = mDeviceManager.getDevice(mDeviceName);

            mConnectionManager = mService.getConnectionManager();
            // The listeners are registered before the status and info requests below, so the
            // replies reach this presenter.
            mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.addConnectionListener(mIConnectionListener);

            // Fields such as energy, firmware, uptime and Wi-Fi are not set in this method; they
            // are filled later when the status and info replies come back through the listeners.
            mDevice.getStatus();
            mDevice.getInfo();

            //  add network status listener
            mNetworkDiscoveryManager = mService.getNetworkDiscoveryManager();
            mNetworkDiscoveryManager.addNetworkStatusListener(mINetworkStatusListener);

            mDeviceSettingsData.mProduct = mDevice.getProduct();
            mDeviceSettingsData.mName = mDevice.getShowingName();
            mDeviceSettingsData.mMac = mDevice.getMacAddress();
            // Network always starts as the disabled text, and nothing in this class changes it
            // afterwards.
            mDeviceSettingsData.mNetwork = mContext.getString(R.string.light_settings_network_disable);
            mDeviceSettingsData.mModel = Configuration.getModelName(mDevice.getName());
            mDeviceSettingsData.mIp = mDevice.getIp();
            mDeviceSettingsData.mOnline = mDevice.getConnected();
            mDeviceSettingsData.mAdopted = mDevice.getAdopted();

            // Only sensor devices carry light duration, PIR and indicator values; for other
            // devices these fields keep their defaults.
            if (mDevice instanceof Sensor) {
                mDeviceSettingsData.mLightDuration = ((Sensor) mDevice).getDuration();
                mDeviceSettingsData.mPirEnabled = ((Sensor) mDevice).getPirEnabled();
                mDeviceSettingsData.mPirSensitivity = ((Sensor) mDevice).getPirSensitivity();
                mDeviceSettingsData.mDelayTime = ((Sensor) mDevice).getDelayTime();
                mDeviceSettingsData.mSensorIndicatorLed = ((Sensor) mDevice).getIndicatorLed();
            }
            mDeviceSettingsData.mBuzzer = false; // always start with default value false
            mDeviceSettingsData.mBuzzerDuration = BUZZER_DURATION[0];

            // The view may have been passed as null, so every refresh in this class is guarded.
            if (mIDeviceSettingsView != null) {
                mIDeviceSettingsView.updateStatus();
            }

            // Takes the baseline that isAttributeChange later checks through compareAttributes.
            mDevice.cacheAttributes();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is dropped; the device, the managers and the registered
            // listeners are kept.
            mService = null;
        }
    };

    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        @Override
        public void onConnectionChanged(Device device, boolean connected) {
            // Ignores events that arrive before the device is known and events for other devices,
            // matching by device name.
            if (mIDeviceSettingsView == null || mDevice == null || !mDevice.getName().equals(device.getName())) {
                return;
            }

            // The online flag is stored even while the view is hidden, so it is already current
            // when the view becomes visible; only the redraw depends on visibility.
            mDeviceSettingsData.mOnline = connected;
            if (connected) { //refresh the current device
                // On reconnect the device object is fetched again from the manager, so later reads
                // use the manager's current instance rather than the one taken at connect time.
                mDevice = mDeviceManager.getDevice(mDeviceName);
            }
            if (mIDeviceSettingsView.getVisibility()) {
                mIDeviceSettingsView.updateStatus();
            }
        }

        @Override
        public void onMessageGot(Device device, String message, String data) {
            // Matches by name only; parseDeviceMessage then also drops the message if the view is
            // hidden.
            if (mDevice.getName().equals(device.getName())) {
                parseDeviceMessage(message, data);
            }
        }
    };


    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override
        public void onResponse(Device device, Topic topic, String response) {
            // Unlike connection changes, a response that arrives while the view is hidden is
            // dropped entirely and its values are not stored.
            if (mIDeviceSettingsView == null || !mIDeviceSettingsView.getVisibility()) {
                return;
            }
            if (mDevice == null || device == null || !mDevice.getName().equals(device.getName())) {
                return;
            }
            switch (topic) {
                case GetInfo:
                    mDeviceSettingsData.mTime = mDevice.getUptime();
                    mDeviceSettingsData.mFirmware = mDevice.getFirmware();
                    mDeviceSettingsData.mWifi = mDevice.getConnectedWifi();
                    // A null or empty SSID is replaced by the "not connected" text, so the view
                    // never shows a blank.
                    if (mDeviceSettingsData.mWifi == null || (mDeviceSettingsData.mWifi != null && mDeviceSettingsData.mWifi.isEmpty())) {
                        mDeviceSettingsData.mWifi = mContext.getString(R.string.light_settings_wifi_not_connected);
                    }
                    mDeviceSettingsData.mWifiQuality = mDevice.getConnectedWifiQuality();
                    // The flag is only ever set to true in this class, so once an info reply
                    // reports NeedUpdate, FirmwareUpgrade stays allowed for the rest of this
                    // presenter's life.
                    if (mDevice.getFirmwareUpdateStatus() == Device.FirmwareUpdateStatus.NeedUpdate) {
                        mDeviceSettingsData.mFirmwareNeedUpdate = true;
                    }

                    mDeviceSettingsData.mConnectionType = mDevice.getOutgoingInterface();
                    break;
                case SetName:
                    // For a SetName response, the raw response text is stored directly as the
                    // displayed name.
                    mDeviceSettingsData.mName = response;
                    break;
                case GetStatus:
                    mDeviceSettingsData.mEnergy = mDevice.getEnergy();
                    break;

            }
            if (mIDeviceSettingsView != null) {
                mIDeviceSettingsView.updateStatus();
            }
        }

        // Failures change nothing, so the data keeps its last values.
        @Override
        public void onFailure(Device device, Topic topic, String response) {
        }
    };

    //  network status listener
    private NetworkDiscoveryManager.INetworkStatusListener mINetworkStatusListener = new NetworkDiscoveryManager.INetworkStatusListener() {
        @Override
        public void onNetworkStatusChanged(boolean networkAvailable) {
            // Only a loss of network changes the data. Regaining the network leaves the online
            // flag alone until a connection change for this device arrives.
            if (mIDeviceSettingsView == null) {
                return;
            }

            //  without network the device is shown as offline
            if (!networkAvailable) {
                mDeviceSettingsData.mOnline = networkAvailable;
                if (mIDeviceSettingsView.getVisibility()) {
                    mIDeviceSettingsView.updateStatus();
                }
            }
        }
    };

    /**
     * Binding is asynchronous, so the device and managers are still null when the constructor
     * returns. BIND_AUTO_CREATE starts the service if it is not running.
     */
    public DeviceSettingsPresenter(IDeviceSettingsView deviceSettingsView, Context context, String deviceName) {
        mIDeviceSettingsView = deviceSettingsView;
        mContext = context;
        mDeviceName = deviceName;
        mDeviceSettingsData = new DeviceSettingsData();
        mDeviceSettingsDataPrevious = new DeviceSettingsData();

        Intent intent = new Intent(mContext, MainService.class);
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Clearing the timer detaches this presenter from the locate controller before teardown.
        mDeviceSettingsData.mLocateController.setTimer(null);
        // The managers are still null if the service never connected, so they are checked before
        // removing the listeners.
        if (mConnectionManager != null) {
            mConnectionManager.removeGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.removeConnectionListener(mIConnectionListener);
        }
        if (mNetworkDiscoveryManager != null) {
            mNetworkDiscoveryManager.removeNetworkStatusListener(mINetworkStatusListener);
        }
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public DeviceSettingsData getData() {
        // Returns the live object, not a copy; the view sees later changes without calling this
        // again.
        return mDeviceSettingsData;
    }

    @Override
    public void setAction(Action action) {
        switch (action.actionType) {
            case SetName:
                if (mDevice == null || mDeviceManager == null) {
                    Log.e(TAG, "setAction(), SetName action, invalid parameter");
                    return;
                }
                // The name is pushed to the device and saved through the manager only when it
                // differs. If the current showing name is null, nothing is updated, but the view
                // is still refreshed.
                if (mDevice.getShowingName() != null && !mDevice.getShowingName().equals(action.name)) {
                    mDevice.setShowingName(action.name);
                    mDeviceSettingsData.mName = mDevice.getShowingName();
                    mDeviceManager.updateDevice(mDevice);
                }
                if (mIDeviceSettingsView != null) {
                    mIDeviceSettingsView.updateStatus();
                }
                break;
            case Locate:
                if (mDevice == null) {
                    return;
                }
                // Locate works as a toggle. If the device is already locating, it stops and the
                // timer is cleared. Otherwise it starts and registers this presenter, so onTimeUp
                // can redraw the view when the timer fires.
                if (mDeviceSettingsData.mLocateController.getIsLocating()) {
                    mDevice.stopLocate();
                    mDeviceSettingsData.mLocateController.setTimer(null);
                } else {
                    mDevice.locate();
                    mDeviceSettingsData.mLocateController.setTimer(this);
                }
                if (mIDeviceSettingsView != null) {
                    mIDeviceSettingsView.updateStatus();
                }
                break;
            case FactoryReset:
                if (mDevice == null) {
                    return;
                }
                // A factory reset also clears the device's statistics, and it does not refresh the
                // view.
                mDevice.factoryReset();
                mDevice.clearStatistics();
                break;
            case FirmwareUpgrade:
                // The upgrade is only allowed after an info reply has set the needs-update flag.
                if (mDevice == null || !mDeviceSettingsData.mFirmwareNeedUpdate) {
                    return;
                }
                Log.d(TAG, "firmware upgrade called");
                mDevice.firmwareUpgrade(mService.getWorkerThreadHandler());
                break;
            case Reboot:
                // Reboot also requires the connection manager, which exists only after the service
                // has connected.
                if (mConnectionManager == null || mDevice == null) {
                    return;
                }
                Log.d(TAG, "reboot called");
                mDevice.reboot();
                break;
            case FirmwareUpdateChannelChange:
                if (mDevice == null) {
                    return;
                }
                mDevice.firmwareUpdateChannelChange(action.firmwareUpdateChannel);
                break;
            case EnableBluetooth:
                if (mDevice == null) {
                    return;
                }
                mDevice.setBleEnabled(action.mBluetoothEnabled, true);
                // The data is set at once rather than waiting; a later ble_enable set reply
                // overwrites it with the value read back from the device.
                mDeviceSettingsData.mBluetooth = action.mBluetoothEnabled;
                break;
            case SetLightDuration:
                // A non-sensor device gets no command, but the local value is still stored and
                // shown.
                if (mDevice instanceof Sensor) {
                    ((Sensor) mDevice).duration(action.mLightDuration);
                }
                mDeviceSettingsData.mLightDuration = action.mLightDuration;
                if (mIDeviceSettingsView != null) {
                    mIDeviceSettingsView.updateStatus();
                }
                break;
            case EnableBuzzer:
                // Buzzer settings are only stored locally; no device call is made for them here.
                mDeviceSettingsData.mBuzzer = action.mBuzzer;
                break;
            case SetBuzzerDuration:
                mDeviceSettingsData.mBuzzerDuration = action.mBuzzerDuration;
                if (mIDeviceSettingsView != null) {
                    mIDeviceSettingsView.updateStatus();
                }
                break;
            case SaveConfig:
                if (mDevice == null) {
                    return;
                }
                mDevice.saveConfig();
                break;
            case PirEnabled:
                // The PIR switch is not written into the data here; it changes only when a
                // pir_enable reply is parsed.
                if (mDevice instanceof Sensor) {
                    ((Sensor) mDevice).pirEnabled(action.mPirEnabled);
                }
                break;
            case SetLightBrightness:
                // Brightness is kept locally only; no device call is made for it.
                mDeviceSettingsData.mLightBrightness = action.mLightBrightness;
                if (mIDeviceSettingsView != null) {
                    mIDeviceSettingsView.updateStatus();
                }
                break;
            case SetPirSensitivity:
                if (mDevice instanceof Sensor) {
                    ((Sensor) mDevice).pirSensitivity(action.mPirSensitivity);
                }
                mDeviceSettingsData.mPirSensitivity = action.mPirSensitivity;
                if (mIDeviceSettingsView != null) {
                    mIDeviceSettingsView.updateStatus();
                }
                break;
            case SetDelayTime:
                if (mDevice instanceof Sensor) {
                    ((Sensor) mDevice).delayTime(action.mDelayTime);
                }
                mDeviceSettingsData.mDelayTime = action.mDelayTime;
                if (mIDeviceSettingsView != null) {
                    mIDeviceSettingsView.updateStatus();
                }
                break;
            case IndicatorLed:
                if (mDevice instanceof Sensor) {
                    ((Sensor) mDevice).indicatorLed(action.mSensorIndicatorLed);
                }
                mDeviceSettingsData.mSensorIndicatorLed = action.mSensorIndicatorLed;
                if (mIDeviceSettingsView != null) {
                    mIDeviceSettingsView.updateStatus();
                }
                break;
        }
    }

    @Override
    public boolean isAttributeChange() {
        // Returns false before the device is known, so nothing counts as changed before the
        // service connects.
        return mDevice != null && mDevice.compareAttributes();
    }

    @Override
    public void onTimeUp() {
        if (mIDeviceSettingsView != null) {
            mIDeviceSettingsView.updateStatus();
        }
    }

    // according to the different device message, update the local cache
    private void parseDeviceMessage(String message, String  data) {
        // Messages that arrive while the view is hidden are not stored, so values shown after the
        // view becomes visible again depend on later replies.
        if (mIDeviceSettingsView == null || !mIDeviceSettingsView.getVisibility()) {
            return;
        }

        switch (message) {
            // A get/device reply is split by its target field: "status" updates energy, Bluetooth
            // and the sensor values, and "info" updates model, uptime, firmware and Wi-Fi.
            case "v2/rsp/get/device": {
                String target = ConnectionMessageParser.getString(data, "target");
                switch (target) {
                    case "status": {
                        double energy = ConnectionMessageParser.getDouble(data, "energy");
                        // The raw energy is divided by 1000 and stored as text, for example 2500
                        // becomes "2.5".
                        mDeviceSettingsData.mEnergy = String.valueOf(energy / 1000.0);
                        // Bluetooth and the sensor fields are read from the device object rather
                        // than from the message data.
                        mDeviceSettingsData.mBluetooth = mDevice.getBleEnabled();
                        if (mDevice instanceof Sensor) {
                            mDeviceSettingsData.mLightDuration = ((Sensor) mDevice).getDuration();
                            mDeviceSettingsData.mPirEnabled = ((Sensor) mDevice).getPirEnabled();
                            mDeviceSettingsData.mPirSensitivity = ((Sensor) mDevice).getPirSensitivity();
                            mDeviceSettingsData.mDelayTime = ((Sensor) mDevice).getDelayTime();
                            mDeviceSettingsData.mSensorIndicatorLed = ((Sensor) mDevice).getIndicatorLed();
                        }
                        break;
                    }
                    case "info": {
                        // Unlike the GetInfo response path, which reads these values from the
                        // device object, this path takes model, uptime, version, SSID and link
                        // quality straight from the message data.
                        mDeviceSettingsData.mModel = Configuration.getModelName(ConnectionMessageParser.getString(data, "model"));
                        mDeviceSettingsData.mTime = ConnectionMessageParser.getDouble(data, "uptime");
                        mDeviceSettingsData.mFirmware = ConnectionMessageParser.getString(data, "version");
                        mDeviceSettingsData.mWifi = ConnectionMessageParser.getString(data, "linked_ssid");
                        if (mDeviceSettingsData.mWifi == null || (mDeviceSettingsData.mWifi != null && mDeviceSettingsData.mWifi.isEmpty())) {
                            mDeviceSettingsData.mWifi = mContext.getString(R.string.light_settings_wifi_not_connected);
                        }
                        mDeviceSettingsData.mWifiQuality = ConnectionMessageParser.getInt(data, "link_quality");
                        if (mDevice.getFirmwareUpdateStatus() == Device.FirmwareUpdateStatus.NeedUpdate) {
                            mDeviceSettingsData.mFirmwareNeedUpdate = true;
                        }
                        mDeviceSettingsData.mConnectionType = mDevice.getOutgoingInterface();
                        break;
                    }
                }
                break;
            }
            case "v2/rsp/set/device": {
                // For device set replies, only the ble_enable target is handled; it reads the
                // value back from the device object.
                switch (ConnectionMessageParser.getString(data, "target")) {
                    case "ble_enable":
                        mDeviceSettingsData.mBluetooth = mDevice.getBleEnabled();
                        break;
                }

                break;
            }
            // Each uleds set reply names the single sensor setting that changed, and only that
            // field is read back from the sensor object.
            case "v2/rsp/set/uleds": {
                String target = ConnectionMessageParser.getString(data, "target");
                switch (target) {
                    case "light_on_timeout":
                        mDeviceSettingsData.mLightDuration = ((Sensor) mDevice).getDuration();
                        break;
                    case "pir_enable":
                        mDeviceSettingsData.mPirEnabled = ((Sensor) mDevice).getPirEnabled();
                        break;
                    case "pir_sense":
                        mDeviceSettingsData.mPirSensitivity = ((Sensor) mDevice).getPirSensitivity();
                        break;
                    case "delay_trigger_duration":
                        mDeviceSettingsData.mDelayTime = ((Sensor) mDevice).getDelayTime();
                        break;
                    case "led_indicator":
                        mDeviceSettingsData.mSensorIndicatorLed = ((Sensor) mDevice).getIndicatorLed();
                        break;
                }

                break;
            }
        }

        // The view is redrawn after every message that passed the visibility check, even if no
        // target matched.
        if (mIDeviceSettingsView != null) {
            mIDeviceSettingsView.updateStatus();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
