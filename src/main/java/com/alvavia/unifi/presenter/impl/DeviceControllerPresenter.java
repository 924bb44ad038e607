/*
 * Acts as the presenter for one named device: it binds to MainService, keeps a
 * DeviceControllerData snapshot that the view reads through getData, and turns view actions into
 * device commands. The bind starts in the constructor, and the rest of the wiring happens only
 * when onServiceConnected runs. That callback looks up the device, registers the connection,
 * message and network listeners, asks for status and info, fills the snapshot and refreshes the
 * view. Listener callbacks and setAction then change snapshot fields in place and call
 * updateStatus. A failed set response rolls back the last dim using a second snapshot. onDestroy
 * removes the listeners and unbinds.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.presenter.interfaces.IDeviceControllerPresenter;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.listener.IConnectionStatusListener;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.service.NetworkDiscoveryManager;
import com.alvavia.unifi.presenter.utility.Configuration;
import com.alvavia.unifi.presenter.utility.ConnectionMessageParser;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.IDeviceControllerView;

public class DeviceControllerPresenter implements IDeviceControllerPresenter {

    private static final String TAG = "DeviceControllerPresenter";
    /**
     * Told through updateData after each action that setAction handles, before the view is
     * refreshed.
     */
    private IDeviceControllerPresenterUser mIDeviceControllerPresenterUser;

    private String mDeviceName;
    /**
     * Handed out by getData as the same instance and changed in place, so the view always sees the
     * latest field values.
     */
    private DeviceControllerData mDeviceControllerData;
    /**
     * Holds the dim from before the last dim command, which ErrorHandling reads to undo a rejected
     * change.
     */
    private DeviceControllerData mDeviceControllerDataPrevious;
    private IDeviceControllerView mIDeviceControllerView;
    private Device mDevice;
    /**
     * Set by StartDim and cleared by StopDim, so synchronization runs once per drag and a lone
     * StopDim does nothing.
     */
    private boolean mDimming = false;
    private Context mContext;
    private MainService mService;
    private DeviceManager mDeviceManager;
    private ConnectionManager mConnectionManager;
    private NetworkDiscoveryManager mNetworkDiscoveryManager;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the binder returned by the bound MainService is a MainService.MainBinder.
            mService = ((MainService.MainBinder)service).getService();
            mDeviceManager = mService.getDeviceManager();
            mDevice = mDeviceManager.getDevice(mDeviceName);
            // If the name is unknown, no listeners are registered and mConnectionManager stays
            // null, so setAction ignores every action and the snapshot keeps its defaults.
            if (mDevice == null) {
                return;
            }

            mConnectionManager = mService.getConnectionManager();
            mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.addConnectionListener(mIConnectionListener);

            // Only sends requests; the answers arrive later through the message and response
            // listeners.
            mDevice.getStatus();
            mDevice.getInfo();

            mNetworkDiscoveryManager = mService.getNetworkDiscoveryManager();
            mNetworkDiscoveryManager.addNetworkStatusListener(mINetworkStatusListener);

            mDeviceControllerData.mModel = Configuration.getModelName(mDevice.getName());
            mDeviceControllerData.mName = mDevice.getShowingName();
            mDeviceControllerData.mPower = mDevice.getPower();
            mDeviceControllerData.mDim = mDevice.getDim();
            mDeviceControllerData.mOnline = mDevice.getConnected();
            if (mIDeviceControllerView != null) {
                mIDeviceControllerView.updateStatus();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared; the managers and mDevice stay in place.
            mService = null;
        }
    };

    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        @Override
        public void onConnectionChanged(final Device device, final boolean online) {
            // Events for other devices are filtered by comparing getName.
            if (mIDeviceControllerView == null || mDevice == null || !mDevice.getName().equals(device.getName())) {
                return;
            }

            mDeviceControllerData.mOnline = online;
            if (online) {
                // Fetched again on coming online so that later reads use the instance the manager
                // holds now.
                mDevice = mDeviceManager.getDevice(mDeviceName);
            }

            // The snapshot is updated even while the view is hidden; only the redraw is skipped.
            if (mIDeviceControllerView.getVisibility()) {
                mIDeviceControllerView.updateStatus();
            }
        }

        @Override
        public void onMessageGot(final Device device, final String topic, final String message) {
            // Unlike onConnectionChanged, messages are dropped completely while the view is
            // hidden, and onResume or updateData catch the snapshot up later.
            if (mIDeviceControllerView == null || !mIDeviceControllerView.getVisibility() || mDevice == null || !mDevice.getName().equals(device.getName())) {
                return;
            }

            parseDeviceMessage(topic, message);
        }
    };

    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override
        public void onResponse(final Device device, final Topic request, final String param) {
            if (mIDeviceControllerView == null || !mIDeviceControllerView.getVisibility() || mDevice == null || device == null || !mDevice.getName().equals(device.getName())) {
                return;
            }

            // Values are read back from the Device getters, not from param, except for SetName,
            // where param carries the new name.
            switch (request) {
                case Power:
                    mDeviceControllerData.mPower = mDevice.getPower();
                    break;
                case Dim:
                    mDeviceControllerData.mDim = mDevice.getDim();
                    break;
                case GetStatus:
                    mDeviceControllerData.mPower = mDevice.getPower();
                    mDeviceControllerData.mDim = mDevice.getDim();
                    break;
                case SetName:
                    mDeviceControllerData.mName = param;
                    break;
                default:
                    break;
            }

            if (mIDeviceControllerView != null) {
                mIDeviceControllerView.updateStatus();
            }
        }

        // Failures are ignored here; rollback happens only through error statuses seen in
        // parseDeviceMessage.
        @Override
        public void onFailure(final Device device, final Topic request, final String message) {

        }
    };

    private NetworkDiscoveryManager.INetworkStatusListener mINetworkStatusListener = new NetworkDiscoveryManager.INetworkStatusListener() {
        @Override
        public void onNetworkStatusChanged(final boolean state) {
            if (mIDeviceControllerView == null) {
                return;
            }
            // Only losing the network is applied, marking the device offline; regaining it leaves
            // mOnline to onConnectionChanged or updateData.
            if (!state) {
                mDeviceControllerData.mOnline = state;
                if (mIDeviceControllerView.getVisibility()) {
                    mIDeviceControllerView.updateStatus();
                }
            }
        }
    };

    public DeviceControllerPresenter(final IDeviceControllerView iDeviceControllerView, final Context context, final String deviceName) {
        mIDeviceControllerView = iDeviceControllerView;
        mContext = context;
        mDeviceName = deviceName;
        mDeviceControllerData = new DeviceControllerData();
        mDeviceControllerDataPrevious = new DeviceControllerData();
        // BIND_AUTO_CREATE creates the service if needed, and the connection arrives later, so
        // right after construction getData returns a default snapshot.
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        // Does nothing before the service has connected.
        if (mDeviceManager == null) {
            return;
        }

        mDevice = mDeviceManager.getDevice(mDeviceName);
        // mDevice is reassigned even when the result is null or offline, but the snapshot is
        // refreshed only for a connected device.
        if (mDevice == null || !mDevice.getConnected()) {
            return;
        }

        Log.d(TAG, "onResume(), device connection = " + mDevice.getConnected());
        mDeviceControllerData.mName = mDevice.getShowingName();
        mDeviceControllerData.mPower = mDevice.getPower();
        mDeviceControllerData.mDim = mDevice.getDim();
        if (mIDeviceControllerView != null) {
            mIDeviceControllerView.updateStatus();
        }
    }

    @Override
    public void onDestroy() {
        if (mConnectionManager != null) {
            mConnectionManager.removeGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.removeConnectionListener(mIConnectionListener);
        }

        if (mNetworkDiscoveryManager != null) {
            mNetworkDiscoveryManager.removeNetworkStatusListener(mINetworkStatusListener);
        }

        // Unbinds whether or not the service ever connected.
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public void onPause() {

    }

    @Override
    public DeviceControllerData getData() {
        return mDeviceControllerData;
    }

    @Override
    public void setAction(Action action) {
        // Until the service connects with a known device, every action is ignored and neither the
        // user nor the view is notified.
        if (mConnectionManager == null) {
            return;
        }

        switch (action.actionType) {
            case IncreaseDim:
                if (mDevice == null) {
                    break;
                }
                // The step is 10 and the top is 100, so a dim of 95 becomes 100 rather than 105.
                int newDim = mDevice.getDim() + 10;
                if (newDim > 100) {
                    newDim = 100;
                }
                // Saved before the command is sent so that a rejected response can restore it.
                mDeviceControllerDataPrevious.mDim = mDevice.getDim();
                mDevice.dim(newDim);
                mDeviceControllerData.mDim = newDim;
                // Tells ErrorHandling which snapshot field to undo.
                mCommand = Command.Dim;
                break;
            case DecreaseDim:
                if (mDevice == null) {
                    break;
                }
                // The floor is 10, not 0, so a dim of 15 becomes 10.
                newDim = mDevice.getDim() - 10;
                if (newDim < 10) {
                    newDim = 10;
                }
                mDeviceControllerDataPrevious.mDim = mDevice.getDim();
                mDevice.dim(newDim);
                mDeviceControllerData.mDim = newDim;
                mCommand = Command.Dim;
                break;
            case StartDim:
                mDimming = true;
                break;
            case Dim:
                if (mDevice == null) {
                    break;
                }
                mDeviceControllerDataPrevious.mDim = mDevice.getDim();
                // action.dim is sent without clamping, unlike the step actions.
                mDevice.dim(action.dim);
                mDeviceControllerData.mDim = action.dim;
                // Power is read back after the dim call, so the snapshot takes whatever getPower
                // reports at that point.
                mDeviceControllerData.mPower = mDevice.getPower();
                mCommand = Command.Dim;
               break;
            case StopDim:
                if (mDevice != null && mDimming) {
                    mDevice.synchronization();
                    mDimming = false;
                }
                break;
            case SetName:
                if (mDevice == null || mDeviceManager == null) {
                    Log.e(TAG, "setAction(), SetName action, invalid parameter");
                    // Returns instead of breaking, so neither the user nor the view is notified
                    // for this case.
                    return;
                }

                // The rename is skipped when the current name is null or already equals the
                // requested one; otherwise the changed device goes to the device manager.
                if (mDevice.getShowingName() != null && !mDevice.getShowingName().equals(action.name)) {
                    mDevice.setShowingName(action.name);
                    mDeviceControllerData.mName = mDevice.getShowingName();
                    mDeviceManager.updateDevice(mDevice);
                }
                break;
            case SaveState:
                if (mDevice != null) {
                    mDevice.saveState();
                }
                break;
        }

        if (mIDeviceControllerPresenterUser != null) {
            mIDeviceControllerPresenterUser.updateData();
        }

        if (mIDeviceControllerView != null) {
            mIDeviceControllerView.updateStatus();
        }
    }

    @Override
    public void updateData() {
        if (mDevice == null) {
            return;
        }

        // Each field is compared with the device, and the view is redrawn only if at least one
        // field changed.
        boolean needUpdateScreen = false;
        if (mDeviceControllerData.mPower != mDevice.getPower())
        {
            mDeviceControllerData.mPower = mDevice.getPower();
            needUpdateScreen = true;
        }

        if (mDeviceControllerData.mDim != mDevice.getDim())
        {
            mDeviceControllerData.mDim = mDevice.getDim();
            needUpdateScreen = true;
        }

        if (!mDevice.getShowingName().equals(mDeviceControllerData.mName)) {
            mDeviceControllerData.mName = mDevice.getShowingName();
            needUpdateScreen = true;
        }

        // The model is derived from the device name through Configuration, not stored on the
        // device.
        if (!Configuration.getModelName(mDevice.getName()).equals(mDeviceControllerData.mModel))
        {
            mDeviceControllerData.mModel = Configuration.getModelName(mDevice.getName());
            needUpdateScreen = true;
        }

        if (mDeviceControllerData.mOnline != mDevice.getConnected())
        {
            mDeviceControllerData.mOnline = mDevice.getConnected();
            needUpdateScreen = true;
        }

        if (needUpdateScreen && mIDeviceControllerView != null)
        {
            mIDeviceControllerView.updateStatus();
        }
    }

    @Override
    public void setIDeviceControllerPresenterUser(IDeviceControllerPresenterUser iDeviceControllerPresenterUser) {
        mIDeviceControllerPresenterUser = iDeviceControllerPresenterUser;
    }
    
    private void parseDeviceMessage(final String topic, final String message) {
        // Topics not listed here change nothing but still lead to the refresh at the end.
        switch (topic) {
            case "v2/rsp/set/dimmer": {
                // A status of 200 keeps the values from the getters; any other status undoes the
                // last command.
                if (ConnectionMessageParser.getInt(message, "status") == 200) {
                    // The message only picks which field to refresh; the value itself comes from
                    // the Device getters.
                    switch (ConnectionMessageParser.getString(message, "target")) {
                        case "dimmer_output":
                            mDeviceControllerData.mPower = mDevice.getPower();
                            break;
                        case "dimmer_sync_led":
                            mDeviceControllerData.mDim = mDevice.getDim();
                            break;
                    }
                } else {
                    ErrorHandling();
                }
                break;
            }

            case "v2/rsp/set/ledlamp": {
                if (ConnectionMessageParser.getInt(message, "status") == 200) {
                    switch (ConnectionMessageParser.getString(message, "target")) {
                        case "output":
                            mDeviceControllerData.mPower = mDevice.getPower();
                            break;
                        case "led":
                            mDeviceControllerData.mDim = mDevice.getDim();
                            break;
                        case "sync_led":
                            mDeviceControllerData.mDim = mDevice.getDim();
                            break;
                    }
                } else {
                    ErrorHandling();
                }
                break;
            }

            // Status responses carry no status check, and only the "status" target updates power
            // and dim.
            case "v2/rsp/get/device": {
                switch (ConnectionMessageParser.getString(message, "target")) {
                    case "status": {
                        mDeviceControllerData.mPower = mDevice.getPower();
                        mDeviceControllerData.mDim = mDevice.getDim();
                        break;
                    }
                }
                break;
            }
        }

        if (mIDeviceControllerView != null) {
            mIDeviceControllerView.updateStatus();
        }
    }

    // Restores the value from before the last command after the device reported a failure
    private void ErrorHandling() {
        // NoCommand changes nothing. Example: previous dim 40, dim sent 50, then a rejected
        // response sets both the snapshot and the device back to 40.
        switch (mCommand) {
            case Power:
                mDeviceControllerData.mPower = mDeviceControllerDataPrevious.mPower;
                mDevice.setPower(mDeviceControllerData.mPower);
                break;
            case Dim:
                mDeviceControllerData.mDim = mDeviceControllerDataPrevious.mDim;
                mDevice.setDim(mDeviceControllerData.mDim);
                break;
        }
    }

    /**
     * Records the kind of the last command so that ErrorHandling knows which field to restore;
     * setAction only ever records Dim.
     */
    private enum Command {
        NoCommand,
        Power,
        Dim
    }
    
    /**
     * Starts as NoCommand, so a failure seen before any command restores nothing.
     */
    private Command mCommand = Command.NoCommand;
}
