/*
 * Drives the control screen for one light found by name through MainService. After binding, the
 * service callback checks that the device is a Light. If so, it registers listeners for connection
 * status and raw messages, command responses, and network status; otherwise it tells the view to
 * destroy itself. Each listener and setAction write the online and power flags into
 * LightControllerData, which the view reads through getData, and then ask the view to redraw. A
 * shared IDeviceControllerPresenter is linked both ways so each side can ask the other to refresh.
 * onDestroy unregisters the listeners and unbinds.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.presenter.interfaces.IDeviceControllerPresenter;
import com.alvavia.unifi.presenter.interfaces.ILightControllerPresenter;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.listener.IConnectionStatusListener;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.service.NetworkDiscoveryManager;
import com.alvavia.unifi.presenter.utility.ConnectionMessageParser;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.Light;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.ILightControllerView;

/**
 * Implementing IDeviceControllerPresenterUser lets the shared controller presenter call updateData
 * on this object.
 */
public class LightControllerPresenter implements ILightControllerPresenter, IDeviceControllerPresenter.IDeviceControllerPresenterUser {

    private static final String TAG = "LightControllerPresenter";

    private ILightControllerView mILightControllerView;

    private ConnectionManager mConnectionManager;
    private DeviceManager mDeviceManager;
    private NetworkDiscoveryManager mNetworkDiscoveryManager;

    private IDeviceControllerPresenter mIDeviceControllerPresenter;

    private MainService mService;
    private Context mContext;

    /**
     * Holds the online and power flags the view reads through getData.
     */
    private LightControllerData mLightControllerData;
    /**
     * Keeps the power value from before the most recent toggle; it is written only in setAction.
     */
    private LightControllerData mLightControllerDataPrevious;

    private String mDeviceName;
    private Light mLight;

    private enum Command {
        NoCommand,
        Power,
        Dim
    }

    /**
     * Set to Power by a toggle in setAction.
     */
    private Command mCommand = Command.NoCommand;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((MainService.MainBinder) service).getService();
            mDeviceManager = mService.getDeviceManager();
            Device device = mDeviceManager.getDevice(mDeviceName);
            if (device != null) {
                if (device instanceof Light) {
                    mLight = (Light) device;
                    mConnectionManager = mService.getConnectionManager();
                    // Listeners are registered only when the device is a Light, which is why
                    // onDestroy checks these managers for null before removing them.
                    mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);
                    mConnectionManager.addConnectionListener(mIConnectionListener);
                    // Asks the light for its status; the answer comes back through the registered
                    // listeners.
                    mLight.getStatus();

                    mNetworkDiscoveryManager = mService.getNetworkDiscoveryManager();
                    mNetworkDiscoveryManager.addNetworkStatusListener(mINetworkStatusListener);

                    // Seeds the displayed state from the light's current values so the first
                    // redraw does not wait for the status reply.
                    mLightControllerData.mOnline = mLight.getConnected();
                    mLightControllerData.mPower = mLight.getPower();

                    if (mILightControllerView != null) {
                        mILightControllerView.updateStatus();
                    }
                    return;
                }
            }
            // Reached when no device has this name or the device is not a Light; the view is
            // closed.
            if (mILightControllerView != null) {
                mILightControllerView.destroy();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        @Override
        public void onConnectionChanged(Device device, boolean connect) {
            if (mILightControllerView == null) {
                return;
            }
            if (mLight == null) {
                return;
            }
            // Devices are matched by name. On reconnect the device is fetched again, so mLight
            // refers to the instance the manager holds now.
            if (mLight.getName().equals(device.getName())) {
                mLightControllerData.mOnline = connect;
                if (connect) {
                    Device dev = mDeviceManager.getDevice(mDeviceName);
                    if (dev != null) {
                        if (dev instanceof Light) {
                            mLight = (Light) dev;
                        }
                    }
                }
                // The online flag is updated even while the view is hidden, but a redraw is
                // requested only while it is visible.
                if (mILightControllerView.getVisibility()) {
                    mILightControllerView.updateStatus();
                }
            }
        }

        @Override
        public void onMessageGot(Device device, String topic, String message) {
            if (mILightControllerView == null) {
                return;
            }
            // Raw messages are ignored while the view is hidden. Power can then lag until
            // updateData or onResume reads it again.
            if (!mILightControllerView.getVisibility()) {
                return;
            }
            if (mLight == null) {
                return;
            }
            if (mLight.getName().equals(device.getName())) {
                parseDeviceMessage(topic, message);
            }
        }
    };

    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override
        public void onResponse(Device device, Topic topic, String message) {
            if (mILightControllerView == null) {
                return;
            }
            if (!mILightControllerView.getVisibility()) {
                return;
            }
            if (mLight == null || device == null) {
                return;
            }
            if (mLight.getName().equals(device.getName())) {
                // Both GetStatus and Power responses re-read power from mLight rather than parsing
                // the message. Other topics only trigger the redraw.
                switch (topic) {
                    case GetStatus:
                    case Power:
                        mLightControllerData.mPower = mLight.getPower();
                        break;
                }
                if (mILightControllerView != null) {
                    mILightControllerView.updateStatus();
                }
            }
        }

        @Override
        public void onFailure(Device device, Topic topic, String message) {
        }
    };

    private NetworkDiscoveryManager.INetworkStatusListener mINetworkStatusListener = new NetworkDiscoveryManager.INetworkStatusListener() {
        @Override
        public void onNetworkStatusChanged(boolean netWorkOnline) {
            if (mILightControllerView == null) {
                return;
            }
            // Only the change to offline is handled here; coming back online is reported through
            // onConnectionChanged.
            if (!netWorkOnline) {
                mLightControllerData.mOnline = netWorkOnline;
                if (mILightControllerView.getVisibility()) {
                    mILightControllerView.updateStatus();
                }
            }
        }
    };

    public LightControllerPresenter(ILightControllerView ILightControllerView, Context context, String deviceName) {
        mILightControllerView = ILightControllerView;
        mContext = context;
        mDeviceName = deviceName;

        mLightControllerData = new LightControllerData();
        mLightControllerDataPrevious = new LightControllerData();

        // Binding is asynchronous; until onServiceConnected runs, setAction and onResume do
        // nothing.
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * After the service has connected, a connected Light refreshes power and redraws. A missing or
     * disconnected device closes the view. Before the service connects, nothing happens.
     */
    public void onResume() {
        if (mDeviceManager != null) {
            Device device = mDeviceManager.getDevice(mDeviceName);
            if (device != null) {
                if (device instanceof Light) {
                    if (device.getConnected()) {
                        Log.d(TAG, "onResume(), device connection = " + device.getConnected());
                        mLight = (Light) device;
                        mLightControllerData.mPower = mLight.getPower();
                        if (mILightControllerView != null) {
                            mILightControllerView.updateStatus();
                        }
                        return;
                    }
                }
            }
            if (mILightControllerView != null) {
                mILightControllerView.destroy();
            }
        }
    }

    public void onPause() {

    }

    public void onDestroy() {
        if (mConnectionManager != null) {
            mConnectionManager.removeGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.removeConnectionListener(mIConnectionListener);
        }
        if (mNetworkDiscoveryManager != null) {
            mNetworkDiscoveryManager.removeNetworkStatusListener(mINetworkStatusListener);
        }
        // Listeners are removed before unbinding so the managers stop calling back into this
        // presenter.
        mContext.unbindService(mServiceConnection);
    }

    public LightControllerData getData() {
        return mLightControllerData;
    }

    /**
     * Actions are ignored until mConnectionManager is set, which happens only after the service
     * connects with a Light.
     */
    public void setAction(Action action) {
        if (mConnectionManager == null) {
            return;
        }

        switch (action.actionType) {
            case SaveState:
                if (mLight != null) {
                    mLight.saveState();
                }
                break;
            case Power:
                // The toggle is shown immediately, without waiting for a reply. Example: power is
                // true, so power(false) is sent and mPower becomes false; a later response or
                // message re-reads the value from mLight.
                mLightControllerDataPrevious.mPower = mLight.getPower();
                boolean power = !mLight.getPower();
                mLight.power(power);
                mLightControllerData.mPower = power;
                mCommand = Command.Power;
                break;
        }

        // The shared controller presenter is refreshed first, then this view redraws.
        if (mIDeviceControllerPresenter != null) {
            mIDeviceControllerPresenter.updateData();
        }
        if (mILightControllerView != null) {
            mILightControllerView.updateStatus();
        }
    }

    /**
     * Links both ways so the shared presenter can call back into updateData.
     */
    public void setIDeviceControllerPresenter(IDeviceControllerPresenter iDeviceControllerPresenter) {
        mIDeviceControllerPresenter = iDeviceControllerPresenter;
        mIDeviceControllerPresenter.setIDeviceControllerPresenterUser(this);
    }

    /**
     * Compares each displayed flag with the light and redraws only if one changed. Example: shown
     * power true, light now reports false, so mPower becomes false and the view redraws once.
     */
    public void updateData() {
        boolean isUpdated = false;
        if (mLightControllerData.mPower != mLight.getPower()) {
            mLightControllerData.mPower = mLight.getPower();
            isUpdated = true;
        }
        if (mLightControllerData.mOnline != mLight.getConnected()) {
            mLightControllerData.mOnline = mLight.getConnected();
            isUpdated = true;
        }
        if (isUpdated) {
            if (mILightControllerView != null) {
                mILightControllerView.updateStatus();
            }
        }
    }

    /**
     * Handles two topics. A device "status" reply and a successful (200) ledlamp "output" reply
     * both re-read power from mLight. A ledlamp reply with any other status goes to ErrorHandling.
     */
    private void parseDeviceMessage(String topic, String message) {
        switch (topic) {
            case "v2/rsp/get/device":
                switch (ConnectionMessageParser.getString(message, "target")) {
                    case "status":
                        mLightControllerData.mPower = mLight.getPower();
                        break;
                }
                break;
            case "v2/rsp/set/ledlamp":
                if (ConnectionMessageParser.getInt(message, "status") == 200) {
                    switch (ConnectionMessageParser.getString(message, "target")) {
                        case "output":
                            mLightControllerData.mPower = mLight.getPower();
                            break;
                    }
                } else {
                    // Error handling
                    ErrorHandling();
                }
                break;
        }

        // The view redraws after every parsed message, including topics that changed nothing.
        if (mILightControllerView != null) {
            mILightControllerView.updateStatus();
        }
    }

    /**
     * Called by parseDeviceMessage when a ledlamp set response carries a status other than 200.
     */
    private void ErrorHandling() {
    }
}
