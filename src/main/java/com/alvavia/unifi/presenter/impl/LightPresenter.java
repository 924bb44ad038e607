/*
 * Presents the state of one light device to a view and turns view actions into commands on that
 * device. The constructor binds to MainService. Once the service connects, the presenter looks up
 * the device by name, registers listeners with the connection and network discovery managers,
 * requests fresh status and info, and fills mLedData, which the view reads through getLedData.
 * Actions update the device and mLedData before any reply arrives, and remember the previous value
 * and the command kind. A set reply with a status other than 200 then rolls that value back.
 * onDestroy removes the listeners and unbinds the service.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.presenter.interfaces.ILightPresenter;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.listener.IConnectionStatusListener;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.service.NetworkDiscoveryManager;
import com.alvavia.unifi.presenter.utility.Configuration;
import com.alvavia.unifi.presenter.utility.ConnectionMessageParser;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.Light;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.ILightView;

public class LightPresenter implements ILightPresenter {
    private static final String TAG = "LightPresenter";

    // implement view interface
    private ILightView mILightView;

    /**
     * State the view reads through getLedData; actions, listener callbacks and parsed device
     * messages all write into it before asking the view to update.
     */
    private LedData mLedData;
    /**
     * Only mPower and mDim are used here: each holds the value from before the last Power or Dim
     * action, for ErrorHandling to restore.
     */
    private LedData mLedDataPrevious;
    private Context mContext;

    private String mDeviceName;
    private Device mDevice;

    /**
     * Set by StartDim and cleared by StopDim, so StopDim synchronizes only after a matching
     * StartDim.
     */
    private boolean mDimming = false;

    // for service
    private MainService mService;
    /**
     * Stays null until the service connects and the device is found, so setAction drops actions
     * made before then.
     */
    private ConnectionManager mConnectionManager;
    private DeviceManager mDeviceManager;
    private NetworkDiscoveryManager mNetworkDiscoveryManager;

    /**
     * bindService is asynchronous, so the managers and mDevice are null when the constructor
     * returns, and onResume does nothing until onServiceConnected has run.
     */
    public LightPresenter(ILightView iLightView, Context context, String deviceName) {
        mILightView = iLightView;
        mContext = context;
        mDeviceName = deviceName;
        mLedData = new LedData();
        mLedDataPrevious = new LedData();

        Intent intent = new Intent(mContext, MainService.class);
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Reloads from the device manager because the device may have been removed or gone offline
     * while the view was paused.
     */
    @Override
    public void onResume() {
        // make sure the device does exist, then re-get device and update UI
        if (mDeviceManager != null) {
            mDevice = mDeviceManager.getDevice(mDeviceName);
            if (mDevice == null || !mDevice.getConnected()) {
                // device gone or offline, close the view
                if (mILightView != null) {
                    mILightView.destroy();
                }
            } else {
                Log.d(TAG, "onResume(), device connection = " + mDevice.getConnected());
                mLedData.mName = mDevice.getShowingName();
                mLedData.mPower = mDevice.getPower();
                mLedData.mDim = mDevice.getDim();
                if (mILightView != null) {
                    mILightView.updateStatus();
                }
            }
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        // The connection manager is only assigned after the device was found, so a null check here
        // also covers listeners that were never added.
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
    public LedData getLedData() {
        return mLedData;
    }

    @Override
    public void setAction(Action action) {
        if (mConnectionManager == null) {
            return;
        }

        // Reaching this switch means the service connected and the device was found, since
        // mConnectionManager is set only after that check.
        switch (action.actionType) {
            case Power:
                boolean state;
                // The old power is saved before toggling so a failed reply can restore it.
                mLedDataPrevious.mPower = mDevice.getPower();
                state = !mDevice.getPower();

                mDevice.power(state);
                mLedData.mPower = state;
                // Records which field ErrorHandling should roll back if the device rejects the
                // command.
                mCommand = Command.Power;
                break;
            case Dim:
                mLedDataPrevious.mDim = mDevice.getDim();
                mDevice.dim(action.dim);
                mLedData.mDim = action.dim;
                mLedData.mPower = mDevice.getPower();
                mCommand = Command.Dim;
                break;
            // Raises by 10 and caps at 100, for example 95 + 10 = 105 becomes 100. Unlike Dim, it
            // leaves mLedData.mPower unchanged.
            case IncreaseDim:
                int dim = mDevice.getDim();
                dim += 10;
                if (dim > 100) {
                    dim = 100;
                }
                mLedDataPrevious.mDim = mDevice.getDim();
                mDevice.dim(dim);
                mLedData.mDim = dim;
                mCommand = Command.Dim;
                break;
            case DecreaseDim:
                int dimFrom100 = mDevice.getDim();
                dimFrom100 -= 10;
                // Lowers by 10 with a floor of 10, not 0, for example 15 - 10 = 5 becomes 10.
                if (dimFrom100 < 10) {
                    dimFrom100 = 10;
                }
                mLedDataPrevious.mDim = mDevice.getDim();
                mDevice.dim(dimFrom100);
                mLedData.mDim = dimFrom100;
                mCommand = Command.Dim;
                break;
            case SaveState:
                if (mDevice != null) {
                    mDevice.saveState();
                }
                break;
            case SetName:
                if (mDevice == null || mDeviceManager == null) {
                    Log.e(TAG, "setAction(), SetName action, invalid parameter");
                    return;
                }
                // The name is stored only when a current name exists and differs from the new one,
                // so an unchanged name skips updateDevice.
                if (mDevice.getShowingName() != null && !mDevice.getShowingName().equals(action.name)) {
                    mDevice.setShowingName(action.name);
                    mLedData.mName = mDevice.getShowingName();
                    mDeviceManager.updateDevice(mDevice);
                }
                break;
            // Only marks that a dimming gesture is in progress; dim values are sent by the Dim
            // actions.
            case StartDim:
                mDimming = true;
                break;
            case StopDim:
                // Synchronization runs only for a Light and only after StartDim, then the flag is
                // cleared so a second StopDim does nothing.
                if (mDevice instanceof Light && mDimming) {
                    ((Light) mDevice).synchronization();
                    mDimming = false;
                }
                break;
            default:
                break;
        }

        // The view is refreshed after every action, including SaveState and unknown types.
        if (mILightView != null) {
            mILightView.updateStatus();
        }
    }

    // connection changes and device messages
    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        @Override
        public void onConnectionChanged(Device device, boolean connected) {
            if (mILightView == null) {
                return;
            }
            if (mDevice == null) {
                return;
            }

            // The connection manager reports every device, so events for other names are ignored.
            if (!mDevice.getName().equals(device.getName())) {
                return;
            }

            mLedData.mOnline = connected;
            if (connected) {
                // On reconnect the device object is fetched again from the manager instead of
                // keeping the old reference.
                mDevice = mDeviceManager.getDevice(mDeviceName);
            }
            // The online flag is stored even while hidden; only the view refresh waits for
            // visibility.
            if (mILightView.getVisibility()) {
                mILightView.updateStatus();
            }
        }

        @Override
        public void onMessageGot(Device device, String topic, String message) {
            if (mILightView == null) {
                return;
            }
            // Unlike connection changes, messages are dropped completely while hidden, so mLedData
            // is not updated; onResume reloads from the device.
            if (!mILightView.getVisibility()) {
                return;
            }
            if (mDevice == null) {
                return;
            }

            if (!mDevice.getName().equals(device.getName())) {
                return;
            }

            parseDeviceMessage(topic, message);
        }
    };

    // responses to commands sent to the device
    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override
        public void onResponse(Device device, Topic topic, final String message) {
            if (mILightView == null) {
                return;
            }
            if (!mILightView.getVisibility()) {
                return;
            }
            if (mDevice == null || device == null) {
                return;
            }

            if (!mDevice.getName().equals(device.getName())) {
                return;
            }

            int intValue = 0;
            switch (topic) {
                // GetStatus carries no value of its own, so the values are copied from the device
                // object.
                case GetStatus:
                    mLedData.mPower = mDevice.getPower();
                    mLedData.mDim = mDevice.getDim();
                    break;
                case Power:
                    // Only the exact string "1" means on; any other message, including null, means
                    // off.
                    boolean isOn = "1".equals(message) ? true : false;
                    mLedData.mPower = isOn;
                    break;
                case Dim:
                    // The message must be a decimal integer; Integer.parseInt throws
                    // NumberFormatException otherwise.
                    intValue = Integer.parseInt(message);
                    mLedData.mDim = intValue;
                    break;
                case SetName:
                    mLedData.mName = message;
                    break;
                default:
                    break;
            }

            if (mILightView != null) {
                mILightView.updateStatus();
            }
        }

        @Override
        public void onFailure(Device device, Topic topic, String errorMessage) {
        }
    };

    // implement NetworkDiscoveryManager.INetworkStatusListener
    private NetworkDiscoveryManager.INetworkStatusListener mINetworkStatusListener = new NetworkDiscoveryManager.INetworkStatusListener() {
        @Override
        public void onNetworkStatusChanged(boolean connected) {
            if (mILightView == null) {
                return;
            }
            // online, do nothing. waiting GetStatus call back
            if (!connected) {
                mLedData.mOnline = connected;
                if (mILightView.getVisibility()) {
                    mILightView.updateStatus();
                }
            }
        }
    };


    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to MainService.MainBinder, which holds only for a bind to
            // MainService in the same process.
            mService = ((MainService.MainBinder) iBinder).getService();

            // make sure device does exist
            mDeviceManager = mService.getDeviceManager();
            mDevice = mDeviceManager.getDevice(mDeviceName);
            // A missing device closes the view and returns before any listener is registered,
            // leaving mConnectionManager and mNetworkDiscoveryManager null.
            if (mDevice == null) {
                if (mILightView != null) {
                    mILightView.destroy();
                }
                return;
            }

            // get connection to register for device messages
            mConnectionManager = mService.getConnectionManager();
            // Listeners are added before getStatus and getInfo so the replies to those requests
            // can reach this presenter.
            mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.addConnectionListener(mIConnectionListener);

            // get device to get a fresh status
            mDevice.getStatus();
            mDevice.getInfo();

            mNetworkDiscoveryManager = mService.getNetworkDiscoveryManager();
            mNetworkDiscoveryManager.addNetworkStatusListener(mINetworkStatusListener);

            // The model name is first derived from the device name; an "info" reply later replaces
            // it with the reported model.
            mLedData.mModel = Configuration.getModelName(mDevice.getName());
            mLedData.mName = mDevice.getShowingName();
            mLedData.mPower = mDevice.getPower();
            mLedData.mDim = mDevice.getDim();
            // These are the device's cached values, shown at once; fresh values arrive later
            // through the listeners.
            mLedData.mOnline = mDevice.getConnected();
            if (mILightView != null) {
                mILightView.updateStatus();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the service reference is cleared; the managers and listeners stay as they are.
            mService = null;
        }
    };

    private enum Command {
        NoCommand,
        Power,
        Dim
    }

    /**
     * NoCommand makes ErrorHandling do nothing. The value is not reset after a reply, so a later
     * failed set reply rolls back the most recent Power or Dim action.
     */
    private Command mCommand = Command.NoCommand;

    /**
     * Dispatches first on the topic string and then on the "target" field of the message. Topics
     * and targets that are not listed change nothing, but the view is still refreshed.
     */
    private void parseDeviceMessage(String topic, String message) {
        switch (topic) {
            case "v2/rsp/get/device":
                switch (ConnectionMessageParser.getString(message, "target")) {
                    case "status":
                        // The "output" field is compared with 1: 1 means on, any other value means
                        // off.
                        mLedData.mPower = ConnectionMessageParser.getInt(message, "output")
                                == Integer.parseInt("1");
                        mLedData.mDim = ConnectionMessageParser.getInt(message, "led");
                        break;
                    case "info":
                        mLedData.mModel = Configuration.getModelName(ConnectionMessageParser.getString(message, "model"));
                        break;
                    default:
                        break;
                }
                break;
            case "v2/rsp/set/ledlamp":
                // Status 200 means the set command succeeded; any other status undoes the last
                // optimistic change.
                if (ConnectionMessageParser.getInt(message, "status") == 200) {
                    switch (ConnectionMessageParser.getString(message, "target")) {
                        case "output":
                            mLedData.mPower = ConnectionMessageParser.getInt(message, "rsp")
                                    == Integer.parseInt("1");
                            break;
                        case "led":
                            mLedData.mDim = ConnectionMessageParser.getInt(message, "rsp");
                            break;
                        // A "sync_led" reply is handled like "led": its "rsp" value becomes the
                        // dim level.
                        case "sync_led":
                            mLedData.mDim = ConnectionMessageParser.getInt(message, "rsp");
                            break;
                        default:
                            break;
                    }
                } else {
                    // command failed, roll back to the previous state
                    ErrorHandling();
                }
                break;
            default:
                break;
        }

        if (mILightView != null) {
            mILightView.updateStatus();
        }
    }

    /**
     * Copies the saved value back into mLedData and into the device object. For example, power on,
     * then toggled off, then a status 404 reply gives mPower true again.
     */
    private void ErrorHandling() {
        switch (mCommand) {
            case Power:
                mLedData.mPower = mLedDataPrevious.mPower;
                mDevice.setPower(mLedData.mPower);
                break;
            case Dim:
                mLedData.mDim = mLedDataPrevious.mDim;
                mDevice.setDim(mLedData.mDim);
                break;
        }
    }
}
