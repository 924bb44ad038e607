/*
 * Runs a single dimmer's control screen by binding to MainService when constructed and, once the
 * service connects, pulling the device, connection and network-discovery managers from it and
 * registering listeners. Device state is copied from the Dimmer object into a DimmerControllerData
 * snapshot that the view reads through getData(), and changes are pushed with updateStatus(). User
 * actions enter through setAction, which drives the Dimmer and then asks the linked device
 * controller presenter to refresh. Until the service connects, the manager fields are null, so
 * onResume and setAction return early; onDestroy undoes the listener registration and the binding.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.presenter.interfaces.IDeviceControllerPresenter;
import com.alvavia.unifi.presenter.interfaces.IDimmerControllerPresenter;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.listener.IConnectionStatusListener;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.service.NetworkDiscoveryManager;
import com.alvavia.unifi.presenter.utility.ConnectionMessageParser;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.Dimmer;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.IDimmerControllerView;

/**
 * Also acts as the user of an IDeviceControllerPresenter, so that presenter can call back into
 * updateData.
 */
public class DimmerControllerPresenter implements IDimmerControllerPresenter, IDeviceControllerPresenter.IDeviceControllerPresenterUser {
    private static final String TAG = "DimmerControllerPresenter";

    /**
     * The same object is handed to the view by getData, so every field written here is what the
     * view shows on its next updateStatus.
     */
    private DimmerControllerData mDimmerControllerData;
    /**
     * Receives the power value read just before a Power action flips it.
     */
    private DimmerControllerData mDimmerControllerDataPrevious;

    private IDimmerControllerView mIDimmerControllerView;

    private IDeviceControllerPresenter mIDeviceControllerPresenter;

    private Context mContext;
    private MainService mService;
    private ConnectionManager mConnectionManager;
    private DeviceManager mDeviceManager;
    private NetworkDiscoveryManager mNetworkDiscoveryManager;

    private String mDeviceName;

    /**
     * Null until onServiceConnected finds a Dimmer under mDeviceName.
     */
    private Dimmer mDimmer;

    public DimmerControllerPresenter(IDimmerControllerView iDimmerView,
                                     Context context,
                                     String deviceName
    ) {
        mIDimmerControllerView = iDimmerView;
        mContext = context;
        mDeviceName = deviceName;

        mDimmerControllerData = new DimmerControllerData();
        mDimmerControllerDataPrevious = new DimmerControllerData();

        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected arrives later, so the
        // managers are still null when the constructor returns.
        mContext.bindService(new Intent(mContext,
                MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        // Before the service connects there is nothing to read, and onServiceConnected fills the
        // data itself.
        if (mDeviceManager == null) {
            return;
        }

        Device device = mDeviceManager.getDevice(mDeviceName);
        // Unlike the first lookup in onServiceConnected, an offline dimmer also closes the view
        // here.
        if (device == null || !(device instanceof Dimmer) || !device.getConnected()) {
            if (mIDimmerControllerView != null) {
                mIDimmerControllerView.destroy();
            }
            return;
        }
        Log.d(TAG, "onResume(), device connection = " + device.getConnected());

        // The device manager's current object is fetched again on each resume, so data follows
        // whatever instance it now holds.
        mDimmer = (Dimmer) device;
        mDimmerControllerData.mPower = mDimmer.getPower();
        mDimmerControllerData.mGroupChanged = mDimmer.getGroupChanged();
        if (mIDimmerControllerView != null) {
            mIDimmerControllerView.updateStatus();
        }

    }

    @Override
    public void onPause() {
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

        // Pairs with the bindService call in the constructor.
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public DimmerControllerData getData() {
        // Returns the live snapshot, not a copy.
        return mDimmerControllerData;
    }

    @Override
    public void setAction(Action action) {
        if (mConnectionManager == null) {
            return;
        }

        switch (action.actionType) {
            case Power:
                mDimmerControllerDataPrevious.mPower = mDimmer.getPower();
                // Toggle: if getPower() is true, desiredPower is false and power(false) is sent;
                // the data is set to false before any reply, and the response handlers later
                // overwrite it from mDimmer.getPower().
                boolean desiredPower = !mDimmer.getPower();
                mDimmer.power(desiredPower);
                mDimmerControllerData.mPower = desiredPower;

                // Records which command was issued last.
                mCommand = Command.Power;
                break;

            case SaveState:
                if (mDimmer != null) {
                    mDimmer.saveState();
                }
                break;

            case ChangeGroupDone:
                mDimmer.setGroupChanged(false);
                break;

            default:
                break;
        }

        // let IDeviceControllerPresenter refresh its data
        if (mIDeviceControllerPresenter != null) {
            mIDeviceControllerPresenter.updateData();
        }

        if (mIDimmerControllerView != null) {
            mIDimmerControllerView.updateStatus();
        }
    }

    @Override
    public void setIDeviceControllerPresenter(IDeviceControllerPresenter iDeviceControllerPresenter) {
        mIDeviceControllerPresenter = iDeviceControllerPresenter;
        // Registers back so the other presenter can call updateData; setAction calls that
        // presenter's updateData in turn, so the two refresh each other.
        mIDeviceControllerPresenter.setIDeviceControllerPresenterUser(this);
    }

    @Override
    public void updateData() {
        // The view is redrawn only when power or online actually differ. Example: data power
        // false, dimmer power true, so the data becomes true and updateStatus runs once.
        boolean isDataChanged = false;
        if (mDimmerControllerData.mPower != mDimmer.getPower()) {
            mDimmerControllerData.mPower = mDimmer.getPower();
            isDataChanged = true;
        }

        if (mDimmerControllerData.mOnline != mDimmer.getConnected()) {
            mDimmerControllerData.mOnline = mDimmer.getConnected();
            isDataChanged = true;
        }

        if (isDataChanged && mIDimmerControllerView != null) {
            mIDimmerControllerView.updateStatus();
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only works for the binder MainService returns to local clients.
            mService = ((MainService.MainBinder) service).getService();

            mDeviceManager = mService.getDeviceManager();

            // get lastest device info from device manager
            Device device = mDeviceManager.getDevice(mDeviceName);
            // A missing or non-dimmer device closes the view before any listener is registered, so
            // onDestroy's null checks then skip the removals.
            if (device == null || !(device instanceof Dimmer)) {
                if (mIDimmerControllerView != null) {
                    mIDimmerControllerView.destroy();
                }

                return;
            }

            mDimmer = (Dimmer) device;

            mConnectionManager = mService.getConnectionManager();
            mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.addConnectionListener(mIConnectionListener);
            // Requests fresh status; the reply comes back through onResponse or onMessageGot and
            // refreshes power.
            mDimmer.getStatus();

            mNetworkDiscoveryManager = mService.getNetworkDiscoveryManager();
            mNetworkDiscoveryManager.addNetworkStatusListener(mINetworkStatusListener);

            // update all data and view from device
            mDimmerControllerData.mOnline = mDimmer.getConnected();
            mDimmerControllerData.mPower = mDimmer.getPower();

            if (mIDimmerControllerView != null) {
                mIDimmerControllerView.updateStatus();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared; managers and listeners stay in place.
            mService = null;
        }
    };

    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        @Override
        public void onConnectionChanged(Device device, boolean online) {
            // Events for other devices are ignored by comparing names with the current dimmer.
            if (mIDimmerControllerView == null
                    || mDimmer == null
                    || !mDimmer.getName().equals(device.getName())
                    ) {
                return;
            }

            // Online is stored even while the view is hidden; only the redraw depends on
            // visibility.
            mDimmerControllerData.mOnline = online;

            if (online) {
                // get lastest device info from device manager
                Device lastestDevice = mDeviceManager.getDevice(mDeviceName);
                // On reconnect the device manager may hold a different object, so the reference is
                // swapped; if the lookup fails the old one is kept.
                if (lastestDevice != null && lastestDevice instanceof Dimmer) {
                    mDimmer = (Dimmer) lastestDevice;
                }
            }

            if (mIDimmerControllerView.getVisibility()) {
                mIDimmerControllerView.updateStatus();
            }
        }

        @Override
        public void onMessageGot(Device device, String topic, String payload) {
            // While the view is hidden, messages are dropped and the data is not updated.
            if (mIDimmerControllerView == null
                    || !mIDimmerControllerView.getVisibility()
                    || mDimmer == null
                    || !mDimmer.getName().equals(device.getName())
                    ) {
                return;
            }

            parseDeviceMessage(topic, payload);
        }
    };

    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override
        public void onResponse(Device device, Topic topic, String message) {
            if (mIDimmerControllerView == null
                    || !mIDimmerControllerView.getVisibility()
                    || mDimmer == null
                    || device == null
                    || !mDimmer.getName().equals(device.getName())
                    ) {
                return;
            }

            // Both topics copy power from the Dimmer object, not from the message text.
            switch (topic) {
                case GetStatus:
                case Power:
                    mDimmerControllerData.mPower = mDimmer.getPower();
                    break;

                default:
                    break;

            }

            if (mIDimmerControllerView != null) {
                mIDimmerControllerView.updateStatus();
            }

        }

        // Failures leave the data and view unchanged.
        @Override
        public void onFailure(Device device, Topic topic, String message) {

        }
    };

    private NetworkDiscoveryManager.INetworkStatusListener mINetworkStatusListener =
            new NetworkDiscoveryManager.INetworkStatusListener() {
        @Override
        public void onNetworkStatusChanged(boolean online) {
            if (mIDimmerControllerView == null) {
                return;
            }

            // Only loss of network is reported here; coming back online is picked up through
            // onConnectionChanged.
            if (!online) {
                mDimmerControllerData.mOnline = online;
                if (mIDimmerControllerView.getVisibility()) {
                    mIDimmerControllerView.updateStatus();
                }
            }
        }
    };

    /**
     * Kinds of command a Power or dim action can issue; setAction records Power in mCommand.
     */
    private enum Command {
        NoCommand,
        Power,
        Dim
    }
    private Command mCommand = Command.NoCommand;

    private void parseDeviceMessage(String topic, String payload) {
        switch (topic) {
            // Reply to a set command; a status of 200 counts as success, and any other value goes
            // to ErrorHandling.
            case "v2/rsp/set/dimmer":
                int remoteRet = ConnectionMessageParser.getInt(payload, "status");
                if (remoteRet == 200) {
                    String target = ConnectionMessageParser.getString(payload, "target");

                    // parse return data
                    switch (target) {
                        // Only the dimmer_output target refreshes power; other targets change
                        // nothing but still reach the final redraw.
                        case "dimmer_output":
                            mDimmerControllerData.mPower = mDimmer.getPower();
                            break;

                    }
                } else {
                    ErrorHandling();
                }
                break;

            // Reply to a device query; the status target refreshes power from the Dimmer object.
            case "v2/rsp/get/device":
                String target = ConnectionMessageParser.getString(payload, "target");
                switch (target) {
                    case "status":
                        mDimmerControllerData.mPower = mDimmer.getPower();
                        break;
                }
                break;

        }

        // The view is redrawn after every message, including topics that matched no case.
        if (mIDimmerControllerView != null) {
            mIDimmerControllerView.updateStatus();
        }
    }

    private void ErrorHandling() {
    }
}
