/*
 * Runs the settings screen for one dimmer. The constructor binds to MainService. When the binding
 * completes, the service connection looks the device up by name, registers three listeners, sends
 * info and status requests, and fills one shared DimmerSettingsData snapshot that the view reads
 * through getData(). Typed responses, raw topic messages and network changes update that snapshot
 * and then ask the view to redraw with updateStatus(). User commands enter through setAction,
 * which forwards them to the Dimmer and often mirrors the new value into the snapshot. onDestroy
 * stops the locate timer, removes the listeners and unbinds.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.presenter.interfaces.IDimmerSettingsPresenter;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.listener.IConnectionStatusListener;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.service.NetworkDiscoveryManager;
import com.alvavia.unifi.presenter.utility.Configuration;
import com.alvavia.unifi.presenter.utility.ConnectionMessageParser;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.Dimmer;
import com.alvavia.unifi.presenter.utility.LocateController;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.IDimmerSettingsView;

import java.util.ArrayList;

/**
 * Also implements the locate controller's timer registration, so setAction can hand this presenter
 * to the timer and get onTimeUp callbacks.
 */
public class DimmerSettingsPresenter implements IDimmerSettingsPresenter, LocateController.ITimerRegistration {
    private static final String TAG = "DimmerSettingsPresenter";

    private IDimmerSettingsView mIDimmerSettingsView;
    /**
     * One instance is created in the constructor and its fields are overwritten in place, so the
     * reference returned by getData stays valid and shows later updates.
     */
    private DimmerSettingsPresenter.DimmerSettingsData mDimmerSettingsData;
    private Context mContext;

    /**
     * Lookup key for the DeviceManager, used when binding completes and again each time the device
     * comes back online.
     */
    private String mDeviceName;
    /**
     * Null until onServiceConnected runs. SetName checks for that, and Reboot checks
     * mConnectionManager, which is set in the same callback; the other actions expect the binding
     * to have completed.
     */
    private Dimmer mDevice;

    private MainService mService;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the bound service to return its MainBinder.
            mService = ((MainService.MainBinder)service).getService();
            mDeviceManager = mService.getDeviceManager();
            mDevice = (Dimmer) mDeviceManager.getDevice(mDeviceName);
            mConnectionManager = mService.getConnectionManager();
            // Listeners are registered before getInfo and getStatus are sent, so the replies to
            // those requests reach onResponse and onMessageGot.
            mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.addConnectionListener(mIConnectionListener);
            mNetworkDiscoveryManager =  mService.getNetworkDiscoveryManager();
            mNetworkDiscoveryManager.addNetworkStatusListener(mINetworkStatusListener);
            mDevice.getInfo();
            mDevice.getStatus();
            // Values the device object already holds are copied at once; uptime, firmware, energy
            // and connection type are filled only when the replies arrive.
            mDimmerSettingsData.mName = mDevice.getShowingName();
            mDimmerSettingsData.mMac = mDevice.getMacAddress();
            mDimmerSettingsData.mModel = Configuration.getModelName(mDevice.getName());
            mDimmerSettingsData.mIp = mDevice.getIp();
            mDimmerSettingsData.mOnline = mDevice.getConnected();
            // Starts empty, and nothing in this class adds to it.
            mDimmerSettingsData.mControllableGroup = new ArrayList<>();
            mDimmerSettingsData.mAdopted = mDevice.getAdopted();
            mDimmerSettingsData.mSwitchMode = mDevice.getSwitchMode();
            mDimmerSettingsData.mBluetooth = mDevice.getBleEnabled();
            if(mIDimmerSettingsView != null) {
                mIDimmerSettingsView.updateStatus();
            }
            // Caches the device's attributes after the first fill; isAttributeChange later asks
            // the device to compare against this cache.
            mDevice.cacheAttributes();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared. The managers and the device keep their last
            // values, and the listeners stay registered until onDestroy.
            mService = null;
        }
    };

    private ConnectionManager mConnectionManager;
    private NetworkDiscoveryManager mNetworkDiscoveryManager;

    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        @Override
        public void onConnectionChanged(Device device, boolean online) {
            // Drops events that arrive before the device is loaded, while no view is attached, or
            // for other devices.
            if(mIDimmerSettingsView == null || mDevice == null || !mDevice.getName().equals(device.getName())) {
                return;
            }
            mDimmerSettingsData.mOnline = online;
            if (online) {
                // On reconnect the device is fetched again, so mDevice refers to the object the
                // manager currently holds for this name.
                mDevice = (Dimmer) mDeviceManager.getDevice(mDeviceName);
            }
            // The online flag is stored even while the view is hidden; only the redraw waits for
            // visibility.
            if(mIDimmerSettingsView.getVisibility()) {
                mIDimmerSettingsView.updateStatus();
            }
        }

        @Override
        public void onMessageGot(Device device, String topic, String message) {
            // Filters by device name; parseDeviceMessage repeats this check.
            if(mDevice.getName().equals(device.getName())) {
                parseDeviceMessage(device, topic, message);
            }
        }
    };

    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override
        public void onResponse(Device device, IConnectionListener.Topic topic, String responseName) {
            // Unlike the status listener, this one drops replies entirely while the view is
            // hidden, so those snapshot fields stay stale until a later reply.
            if(mIDimmerSettingsView == null || !mIDimmerSettingsView.getVisibility() || mDevice == null || device ==null || !mDevice.getName().equals(device.getName())) {
                return;
            }
            switch (topic) {
                case GetInfo:
                    mDimmerSettingsData.mUpTime = mDevice.getUptime();
                    mDimmerSettingsData.mFirmware = mDevice.getFirmware();
                    // Only ever set to true, never cleared in this class, so once an update is
                    // reported FirmwareUpgrade stays allowed for this presenter's lifetime.
                    if(mDevice.getFirmwareUpdateStatus() == Device.FirmwareUpdateStatus.NeedUpdate) {
                        mDimmerSettingsData.mFirmwareNeedUpdate = true;
                    }
                    mDimmerSettingsData.mConnectionType = mDevice.getOutgoingInterface();
                    break;
                case GetStatus:
                    mDimmerSettingsData.mEnergy = mDevice.getEnergy();
                    mDimmerSettingsData.mRimState = mDevice.getRimState();
                    break;
                case SetName:
                    // The name comes from the reply string, not from the device object.
                    mDimmerSettingsData.mName = responseName;
                    break;
                case RimState:
                    mDimmerSettingsData.mRimState = mDevice.getRimState();
                    break;
                case SwitchMode:
                    mDimmerSettingsData.mSwitchMode = mDevice.getSwitchMode();
                    break;
                case BleEnabled:
                    mDimmerSettingsData.mBluetooth = mDevice.getBleEnabled();
                    break;
                default:
            }

            // The view is redrawn for every topic that passes the guard, including topics that are
            // not handled.
            if(mIDimmerSettingsView != null) {
                mIDimmerSettingsView.updateStatus();
            }
        }

        @Override
        public void onFailure(Device device, IConnectionListener.Topic topic, String responseName) {
        }
    };

    private NetworkDiscoveryManager.INetworkStatusListener mINetworkStatusListener = new NetworkDiscoveryManager.INetworkStatusListener() {
        @Override
        public void onNetworkStatusChanged(boolean networkOnline) {
            if(mIDimmerSettingsView == null) {
                return;
            }
            // Only a lost network changes state; coming back online is left to the per-device
            // onConnectionChanged.
            if(!networkOnline) {
                mDimmerSettingsData.mOnline = false;
                if(mIDimmerSettingsView.getVisibility()) {
                    mIDimmerSettingsView.updateStatus();
                }
            }
        }
    };

    private DeviceManager   mDeviceManager;

    public DimmerSettingsPresenter(IDimmerSettingsView ddv, Context context, String device_name) {
        mIDimmerSettingsView = ddv;
        mContext = context;
        mDeviceName = device_name;
        mDimmerSettingsData = new DimmerSettingsData();
        // Binding is asynchronous: until onServiceConnected runs, getData returns a snapshot with
        // default fields. BIND_AUTO_CREATE starts the service if it is not running.
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void onDestroy() {
        // Clears the locate timer first, so onTimeUp cannot redraw a presenter that is being torn
        // down.
        mDimmerSettingsData.mLocateController.setTimer(null);
        // These null checks cover a destroy that happens before the service connected.
        if(mConnectionManager != null) {
            mConnectionManager.removeGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.removeConnectionListener(mIConnectionListener);
        }
        if(mNetworkDiscoveryManager != null) {
            mNetworkDiscoveryManager.removeNetworkStatusListener(mINetworkStatusListener);
        }
        mContext.unbindService(mServiceConnection);
    }

    public void onPause() {

    }

    public void onResume() {

    }

    public DimmerSettingsData getData() { return mDimmerSettingsData; }



    public void setAction(Action action) {
        switch (action.actionType) {
            case SetName:
                if(mDevice == null || mDeviceManager == null) {
                    Log.e(TAG, "setAction(), SetName action, invalid parameter");
                    return;
                }

                // Only a different name is written and persisted through updateDevice. A null
                // current name skips the write, and the view is redrawn either way.
                if(mDevice.getShowingName() != null && !mDevice.getShowingName().equals(action.name)) {
                    mDevice.setShowingName(action.name);
                    mDimmerSettingsData.mName = mDevice.getShowingName();
                    mDeviceManager.updateDevice(mDevice);
                }

                if(mIDimmerSettingsView != null) {
                    mIDimmerSettingsView.updateStatus();
                }
                break;

            case FactoryReset:
                // Resets the device and clears its statistics without updating the snapshot or the
                // view.
                mDevice.factoryReset();
                mDevice.clearStatistics();
                break;

            case FirmwareUpgrade:
                // Relies on the flag set from an info reply, so this does nothing until such a
                // reply has reported an update.
                if (!mDimmerSettingsData.mFirmwareNeedUpdate) return;

                Log.d(TAG, "firmware upgrade called");
                // The upgrade is given the service's worker-thread handler.
                mDevice.firmwareUpgrade(mService.getWorkerThreadHandler());
                break;

            case Reboot:
                if(mConnectionManager == null) {
                    return;
                }

                Log.d(TAG, "reboot called");
                mDevice.reboot();
                break;

            case Locate:

                // Toggles locating: if locating is active it stops and clears the timer; otherwise
                // it starts and registers this presenter so onTimeUp can redraw.
                if(mDimmerSettingsData.mLocateController.getIsLocating()) {
                    mDevice.stopLocate();
                    mDimmerSettingsData.mLocateController.setTimer(null);
                } else {
                    mDevice.locate();
                    mDimmerSettingsData.mLocateController.setTimer(this);
                }

                if(mIDimmerSettingsView != null) {
                    mIDimmerSettingsView.updateStatus();
                }

                break;

            case RimState:
                // The snapshot takes the requested value at once, before the device confirms it;
                // the redraw comes later from the reply path.
                mDevice.setRimState(action.mRimState);
                mDimmerSettingsData.mRimState = action.mRimState;
                break;

            case FirmwareUpdateChannelChange:
                mDevice.firmwareUpdateChannelChange(action.mFirmwareUpdateChannel);
                break;

            case EnableBluetooth:
                // As with rim state, the snapshot records the requested value without waiting for
                // a reply.
                mDevice.setBleEnabled(action.mBluetoothEnabled, true);
                mDimmerSettingsData.mBluetooth = action.mBluetoothEnabled;
                break;

            case SwitchMode:
                mDevice.switchMode(action.mSwitchMode);
                mDimmerSettingsData.mSwitchMode = action.mSwitchMode;
                if(mIDimmerSettingsView != null) {
                    mIDimmerSettingsView.updateStatus();
                }
                break;

            case SaveConfig:
                mDevice.saveConfig();
                break;

        }
    }

    @Override
    public boolean isAttributeChange() {
        // Returns false before binding has set the device.
        return mDevice != null ? mDevice.compareAttributes() : false;
    }

    @Override
    public void onTimeUp() {
        // Only redraws; the snapshot is not changed here.
        if(mIDimmerSettingsView != null) {
            mIDimmerSettingsView.updateStatus();
        }
    }

    private void parseDeviceMessage(Device device, String topic, String message) {
        if(!mDevice.getName().equals(device.getName())) return;
        // Messages that arrive while the view is hidden are dropped, not queued.
        if(mIDimmerSettingsView == null || !mIDimmerSettingsView.getVisibility()) {
            return;
        }
        Log.d(TAG, "parseDeviceMessage(), message = " + message);
        switch (topic) {
            case "v2/rsp/get/device":
                // The target field picks which part of the snapshot the reply refreshes.
                String target = ConnectionMessageParser.getString(message, "target");
                switch (target) {
                    case "info":
                        // Uptime and firmware version are read from the message itself, while the
                        // update flag and interface come from the device object.
                        mDimmerSettingsData.mUpTime = ConnectionMessageParser.getDouble(message, "uptime");
                        mDimmerSettingsData.mFirmware = ConnectionMessageParser.getString(message, "version");
                        if(mDevice.getFirmwareUpdateStatus() == Device.FirmwareUpdateStatus.NeedUpdate) {
                            mDimmerSettingsData.mFirmwareNeedUpdate = true;
                        }
                        mDimmerSettingsData.mConnectionType = mDevice.getOutgoingInterface();
                        break;

                    case "status":
                        double energyValue = ConnectionMessageParser.getDouble(message, "energy");
                        // The raw energy value is divided by 1000 and turned into text, e.g. 2500
                        // becomes "2.5".
                        mDimmerSettingsData.mEnergy = String.valueOf(energyValue / 1000.0);
                        // These fields come from the device object, not from the message.
                        mDimmerSettingsData.mRimState = mDevice.getRimState();
                        mDimmerSettingsData.mBluetooth = mDevice.getBleEnabled();
                        mDimmerSettingsData.mSwitchMode = mDevice.getSwitchMode();
                        break;
                    default:
                }
                break;
            case "v2/rsp/set/device":
                target = ConnectionMessageParser.getString(message, "target");
                switch (target) {
                    // Only ble_enable is handled; other targets just fall through to the redraw.
                    case "ble_enable":
                        mDimmerSettingsData.mBluetooth = mDevice.getBleEnabled();
                }
                break;

            case "v2/rsp/set/dimmer":
                // A status other than 200 leaves the snapshot unchanged. The break only leaves the
                // switch, so the view is still redrawn.
                if( ConnectionMessageParser.getInt(message, "status") != 200) {
                    break;
                }
                target = ConnectionMessageParser.getString(message, "target");
                switch (target) {
                    case "rim_state":
                        mDimmerSettingsData.mRimState = mDevice.getRimState();
                        break;
                    case "dimmer_mode":
                        mDimmerSettingsData.mSwitchMode= mDevice.getSwitchMode();
                        break;
                }
                break;
            default:
        }
        // Reached for every topic that passed the guards, including unknown ones.
        if(mIDimmerSettingsView != null) {
            mIDimmerSettingsView.updateStatus();
        }
    }

}
