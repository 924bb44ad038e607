/*
 * Presenter for one dimmer screen. It binds to MainService, copies a named device's power, dim
 * level, name, model and online state into a DimmerData object that the view reads, and sends the
 * user's actions to that device. Nothing works until onServiceConnected runs; that callback
 * fetches the managers, registers the listeners and requests status and info. Every later update
 * writes into mDimmerData and then calls updateStatus. Power and dim actions are applied to the
 * shown state at once, and the old value is kept so that a rejected set response can restore it.
 * onDestroy removes the listeners and unbinds.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.presenter.interfaces.IDimmerPresenter;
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
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.IDimmerView;

public class DimmerPresenter implements IDimmerPresenter {
    private static final String TAG = "DimmerPresenter";

    private Context mContext;
    private IDimmerView mIDimmerView;
    private Device mDevice;
    private MainService mService;
    /**
     * Key used to look the device up in DeviceManager after binding and again on reconnect.
     */
    private String mDeviceName;
    /**
     * Set by StartDim and cleared by StopDim, so synchronization runs only when a StartDim came
     * first.
     */
    private boolean mDimming = false;

    /**
     * State shown by the view; the same instance is returned by getDimmerData and changed in
     * place.
     */
    private DimmerData mDimmerData;
    /**
     * Only mPower and mDim are used, each holding the value from before the last Power or Dim
     * command.
     */
    private DimmerData mDimmerDataPrevious;
    private ConnectionManager mConnectionManager;
    private DeviceManager mDeviceManager;
    private NetworkDiscoveryManager mNetworkDiscoveryManager;

    private enum Command {
        NoCommand,
        Power,
        Dim
    };

    // Last command sent, used to roll back on a failed response
    private Command mCommand = Command.NoCommand;

    /**
     * If the device is not found, the view is destroyed and no listeners are registered, so
     * mConnectionManager stays null and every setAction call returns early.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mService = ((MainService.MainBinder) iBinder).getService();
            mDeviceManager = mService.getDeviceManager();
            mDevice = mDeviceManager.getDevice(mDeviceName);
            if(mDevice == null) {
                if(mIDimmerView != null) {
                    mIDimmerView.destroy();
                }
                return;
            }

            mConnectionManager = mService.getConnectionManager();
            // Listeners are added before getStatus and getInfo so that the replies to those
            // requests reach parseDeviceMessage and onResponse.
            mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.addConnectionListener(mIConnectionListener);
            mDevice.getStatus();
            mDevice.getInfo();

            mNetworkDiscoveryManager = mService.getNetworkDiscoveryManager();
            mNetworkDiscoveryManager.addNetworkStatusListener(mINetworkStatusListener);

            // First snapshot from the device's cached values; replies arriving later overwrite
            // these fields.
            mDimmerData.mModel = Configuration.getModelName(mDevice.getName());
            mDimmerData.mName = mDevice.getShowingName();
            mDimmerData.mPower = mDevice.getPower();
            mDimmerData.mDim = mDevice.getDim();
            mDimmerData.mOnline = mDevice.getConnected();

            if(mIDimmerView != null) {
                mIDimmerView.updateStatus();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the service reference is cleared; the managers and registered listeners are
            // kept.
            mService = null;
        }
    };

    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        @Override
        public void onConnectionChanged(Device device, boolean connect) {
            // Events for other devices are ignored by comparing device names.
            if(mIDimmerView == null || mDevice == null ||
                    !mDevice.getName().equals(device.getName())) {
                return;
            }

            mDimmerData.mOnline = connect;
            if(connect) {
                // On reconnect the Device is fetched again by name, so later calls go to whatever
                // instance DeviceManager now holds.
                mDevice = mDeviceManager.getDevice(mDeviceName);
            }

            // mOnline is updated even while the view is hidden; only the refresh is skipped.
            if(mIDimmerView.getVisibility()) {
                mIDimmerView.updateStatus();
            }
        }

        @Override
        public void onMessageGot(Device device, String topic, String message) {
            if(mDevice.getName().equals(device.getName())) {
                parseDeviceMessage(topic, message);
            }
        }
    };

    private NetworkDiscoveryManager.INetworkStatusListener mINetworkStatusListener
            = new NetworkDiscoveryManager.INetworkStatusListener() {
        @Override
        public void onNetworkStatusChanged(boolean connect) {
            if(mIDimmerView == null) {
                return;
            }

            // Only a network loss marks the device offline; when the network returns, mOnline
            // waits for onConnectionChanged.
            if(!connect) {
                mDimmerData.mOnline = connect;
                if (mIDimmerView.getVisibility()) {
                    mIDimmerView.updateStatus();
                }
            }
        }
    };

    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override
        public void onResponse(Device device, Topic topic, String value) {
            // Responses are dropped while the view is hidden; onResume reads the device values
            // again to catch up.
            if(mIDimmerView == null || !mIDimmerView.getVisibility() || mDevice == null ||
                    device == null || !mDevice.getName().equals(device.getName())) {
                return;
            }

            switch (topic) {
                case GetStatus:
                    // GetStatus ignores value and copies the device's cached power and dim.
                    mDimmerData.mPower = mDevice.getPower();
                    mDimmerData.mDim = mDevice.getDim();
                    break;
                case Power:
                    // "1" means on; any other value, including null, means off.
                    mDimmerData.mPower = "1".equals(value);
                    break;
                case Dim:
                    // The value must be a decimal integer, otherwise NumberFormatException is
                    // thrown.
                    mDimmerData.mDim = Integer.parseInt(value);
                    break;
                case SetName:
                    mDimmerData.mName = value;
                    break;
                default:
                    break;
            }

            if(mIDimmerView != null) {
                mIDimmerView.updateStatus();
            }
        }

        @Override
        public void onFailure(Device device, Topic topic, String value) {

        }
    };

    /**
     * BIND_AUTO_CREATE starts the service if needed; the binding completes asynchronously, so
     * device fields stay null until onServiceConnected.
     */
    public DimmerPresenter(IDimmerView iDimmerView, Context context, String deviceName) {
        mIDimmerView = iDimmerView;
        mContext = context;
        mDeviceName = deviceName;

        mDimmerData = new DimmerData();
        mDimmerDataPrevious = new DimmerData();
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection,
                mContext.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        // Before binding completes mDeviceManager is null and nothing happens.
        if(mDeviceManager != null) {
            mDevice = mDeviceManager.getDevice(mDevice.getName());
            // A device that is gone or disconnected closes the view.
            if(mDevice == null || !mDevice.getConnected()) {
                Log.e(TAG, "onResume(), device is null or not connected");
                if(mIDimmerView != null) {
                    mIDimmerView.destroy();
                }
            } else {
                mDimmerData.mName = mDevice.getShowingName();
                mDimmerData.mPower = mDevice.getPower();
                mDimmerData.mDim = mDevice.getDim();

                if(mDevice instanceof Dimmer) {
                    Dimmer dimmer = (Dimmer) mDevice;
                    // The group-changed flag exists only on Dimmer devices.
                    mDimmerData.mGroupChanged = dimmer.getGroupChanged();
                }

                if(mIDimmerView != null) {
                    mIDimmerView.updateStatus();
                }
            }
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        if(mConnectionManager != null) {
            mConnectionManager.removeGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.removeConnectionListener(mIConnectionListener);
        }
        if(mNetworkDiscoveryManager != null) {
            mNetworkDiscoveryManager.removeNetworkStatusListener(mINetworkStatusListener);
        }
        // Listeners are removed first, so the managers no longer call back into this presenter
        // after it unbinds.
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public DimmerData getDimmerData() {
        return mDimmerData;
    }

    @Override
    public void setAction(Action action) {
        // Does nothing until the service is connected and the device was found.
        if(mConnectionManager == null) {
            return;
        }
        switch (action.actionType) {
            case Power:
                // Toggles power and shows the new state at once. Example: device on, so previous
                // is true, false is sent and off is shown; if the set response status is not 200,
                // ErrorHandling puts true back.
                mDimmerDataPrevious.mPower = mDevice.getPower();
                boolean power = !mDevice.getPower();
                mDevice.power(power);
                mDimmerData.mPower = power;
                mCommand = Command.Power;
                break;
            case Dim:
                mDimmerDataPrevious.mDim = mDevice.getDim();
                mDevice.dim(action.dim);
                mDimmerData.mDim = action.dim;
                // Power is refreshed from the device object as it reports after dim().
                mDimmerData.mPower = mDevice.getPower();
                mCommand = Command.Dim;
                break;
            case IncreaseDim:
                // Steps up by 10 and caps at 100: 50 becomes 60, 95 becomes 100.
                int increase = mDevice.getDim() + 10;
                if(increase > 100) {
                    increase = 100;
                }
                mDimmerDataPrevious.mDim = mDevice.getDim();
                mDevice.dim(increase);
                mDimmerData.mDim = increase;
                mCommand = Command.Dim;
                break;
            case DecreaseDim:
                // Steps down by 10 with a floor of 10, not 0: 15 becomes 10; only a direct Dim
                // action can go lower.
                int decrease = mDevice.getDim() - 10;
                if(decrease < 10) {
                    decrease = 10;
                }
                mDimmerDataPrevious.mDim = mDevice.getDim();
                mDevice.dim(decrease);
                mDimmerData.mDim = decrease;
                mCommand = Command.Dim;
                break;
            case SaveState:
                if(mDevice != null) {
                    mDevice.saveState();
                }
                break;
            case SetName:
                if(mDevice == null || mDeviceManager == null) {
                    Log.e(TAG, "setAction(), SetName action, invalid parameter");
                    return;
                }
                // A name that is equal to the current one, or a null current name, changes nothing
                // and triggers no updateDevice call.
                if(mDevice.getShowingName() != null && !mDevice.getShowingName().equals(action.name)) {
                    mDevice.setShowingName(action.name);
                    mDimmerData.mName = mDevice.getShowingName();
                    mDeviceManager.updateDevice(mDevice);
                }
                break;
            case StartDim:
                mDimming = true;
                break;
            case StopDim:
                // Without a preceding StartDim, StopDim is a no-op.
                if(mDevice instanceof Dimmer && mDimming) {
                    ((Dimmer) mDevice).synchronization();
                    mDimming = false;
                }
                break;
            case ChangeGroupDone:
                if(mDevice instanceof Dimmer) {
                    ((Dimmer) mDevice).setGroupChanged(false);
                }
                break;
            default:
                break;
        }

        // The view is refreshed after every action, including ones that changed nothing.
        if(mIDimmerView != null) {
            mIDimmerView.updateStatus();
        }
    }

    /**
     * Handles raw topic messages for this device; all are ignored while the view is hidden.
     */
    private void parseDeviceMessage(String topic, String message) {
        if(mIDimmerView == null || !mIDimmerView.getVisibility()) {
            return;
        }

        switch (topic) {
            case "v2/rsp/get/device":
                String target = ConnectionMessageParser.getString(message, "target");
                switch (target) {
                    case "status":
                        // Power is on when output equals 1; led carries the dim level.
                        mDimmerData.mPower = ConnectionMessageParser.getInt(message, "output")
                                == Integer.parseInt("1");
                        mDimmerData.mDim = ConnectionMessageParser.getInt(message, "led");
                        break;

                    case "info":
                        mDimmerData.mModel = Configuration.getModelName(
                                ConnectionMessageParser.getString(message, "model"));
                        break;
                }
                break;
            case "v2/rsp/set/dimmer":
                // Status 200 applies the returned value; any other status rolls back the last
                // Power or Dim command.
                if(ConnectionMessageParser.getInt(message, "status") == 200) {
                    target = ConnectionMessageParser.getString(message, "target");
                    switch (target) {
                        case "dimmer_output":
                            mDimmerData.mPower = ConnectionMessageParser.getInt(message, "rsp")
                                    == Integer.parseInt("1");
                            break;
                        case "dimmer_sync_led":
                            mDimmerData.mDim = ConnectionMessageParser.getInt(message, "rsp");
                            break;
                    }
                } else {
                    ErrorHandling();
                }
                break;
        }

        if(mIDimmerView != null) {
            mIDimmerView.updateStatus();
        }
    }

    // Restores the value held before the last command was rejected
    private void ErrorHandling() {
        // Writes the saved value back to both mDimmerData and the Device. mCommand is not reset,
        // so a second failed response restores the same value again; with NoCommand nothing
        // changes.
        switch (mCommand) {
            case Power:
                mDimmerData.mPower = mDimmerDataPrevious.mPower;
                mDevice.setPower(mDimmerData.mPower);
                break;
            case Dim:
                mDimmerData.mDim = mDimmerDataPrevious.mDim;
                mDevice.setDim(mDimmerData.mDim);
            default:
                break;
        }
    }
}
