/*
 * Keeps a view of one named sensor in step with that sensor by binding to MainService and finding
 * the sensor in the service's DeviceManager. The constructor starts the bind. onServiceConnected
 * then resolves the sensor, registers two listeners on the ConnectionManager, sends requests,
 * fills the shared SensorData snapshot and asks the view to redraw. Later messages and responses
 * for the same sensor refresh parts of that snapshot, but only while the view is visible.
 * setAction turns view actions into sensor commands, and onDestroy removes the listeners and
 * unbinds. Until the service connects, onResume and setAction do nothing and isAttributeChange
 * returns false.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.presenter.device.Sensor;
import com.alvavia.unifi.presenter.device.SensorMode;
import com.alvavia.unifi.presenter.interfaces.ISensorPresenter;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.listener.IConnectionStatusListener;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.Configuration;
import com.alvavia.unifi.presenter.utility.ConnectionMessageParser;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.ISensorView;

public class SensorPresenter implements ISensorPresenter {

    private static final String TAG = "SensorPresenter";

    /**
     * Single snapshot handed out by getData and changed in place, so the view always reads the
     * latest values through the same object.
     */
    private ISensorPresenter.SensorData mSensorData;
    private ISensorPresenter.SensorData mSensorDataPrevious;
    private ISensorView mISensorView;
    private Context mContext;
    private MainService mService;
    private ConnectionManager mConnectionManager;
    private DeviceManager mDeviceManager;
    private Sensor mSensor;
    /**
     * Lookup key for DeviceManager.getDevice, fixed at construction and used again on every
     * onResume.
     */
    private String mSensorName;

    /**
     * Runs asynchronously after bindService, so the manager and sensor fields stay null until it
     * fires.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((MainService.MainBinder) service).getService();
            mDeviceManager = mService.getDeviceManager();
            Device device = mDeviceManager.getDevice(mSensorName);
            // An unknown name or a non-sensor device closes the view and returns before
            // mConnectionManager is set, so setAction stays inert and onDestroy skips listener
            // removal.
            if (device == null || !(device instanceof Sensor)) {
                if (mISensorView != null) {
                    mISensorView.destroy();
                }
                return;
            }
            mSensor = (Sensor)device;
            mConnectionManager= mService.getConnectionManager();
            // Listeners are registered before the requests below are sent, so replies to those
            // requests can reach them.
            mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.addConnectionListener(mIConnectionListener);
            mSensor.getStatus();
            mSensor.getPirPolicySync();
            mSensor.getDaylightPolicySync();
            // The snapshot takes whatever the sensor object holds right after the requests; values
            // that change later come in through the listeners.
            mSensorData.mModel = Configuration.getModelName(mSensor.getName());
            mSensorData.mName = mSensor.getShowingName();
            mSensorData.mMotionEnabled = mSensor.getPirEnabled();
            mSensorData.mSensorMode = mSensor.getSensorMode();
            if (mISensorView != null) {
                mISensorView.updateStatus();
            }
            // Sets the baseline that isAttributeChange later checks through
            // mSensor.compareAttributes.
            mSensor.cacheAttributes();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared; the manager and sensor references kept from
            // the last connection stay in place.
            mService = null;
        }
    };

    /**
     * Forwards raw topic and message pairs to parseDeviceMessage, but only for this presenter's
     * sensor and only while the view is shown.
     */
    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        @Override
        public void onMessageGot(Device device, String topic, String message) {
            if (mISensorView == null || !mISensorView.getVisibility()) {
                return;
            }
            if (mSensor == null || !mSensor.getName().equals(device.getName())) {
                return;
            }
            parseDeviceMessage(topic, message);
        }

        @Override
        public void onConnectionChanged(Device device, boolean connected) {

        }
    };

    /**
     * Handles responses to commands: SetName, MotionEnabled and SensorMode each refresh one
     * snapshot field and redraw, and any other topic is ignored.
     */
    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override
        public void onResponse(Device device, Topic type, String message) {
            if (mISensorView == null || !mISensorView.getVisibility()) {
                return;
            }
            if (mSensor == null || device == null || !mSensor.getName().equals(device.getName())) {
                return;
            }
            boolean needUpdate = true;
            switch (type) {
                case SetName:
                    // The new name is taken from the response text itself, while the other two
                    // cases re-read their value from the sensor object.
                    mSensorData.mName  = message;
                    break;
                case MotionEnabled:
                    mSensorData.mMotionEnabled = mSensor.getPirEnabled();
                    break;
                case SensorMode:
                    mSensorData.mSensorMode = mSensor.getSensorMode();
                    break;
                default:
                    needUpdate = false;
                    break;
            }
            if (mISensorView != null && needUpdate) {
                mISensorView.updateStatus();
            }
        }


        @Override
        public void onFailure(Device device, Topic type, String error) {

        }
    };

    public SensorPresenter(ISensorView iSensorView, Context context, String name) {
        mISensorView = iSensorView;
        mContext = context;
        mSensorName = name;
        mSensorData = new SensorData();
        mSensorDataPrevious = new SensorData();

        // BIND_AUTO_CREATE starts MainService if it is not running; this bind is matched by the
        // unbind in onDestroy.
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        // A null mDeviceManager means the service has not connected yet, so a resume before that
        // point has no effect.
        if (mDeviceManager != null) {
            Device device = mDeviceManager.getDevice(mSensorName);
            // Unlike the first connection, a resume also requires the device to be connected;
            // otherwise the view is closed.
            if (device == null || !(device instanceof Sensor) || !device.getConnected()) {
                if (mISensorView != null) {
                    mISensorView.destroy();
                }
                return;
            }
            Log.d(TAG, "onResume(), device connection = " + device.getConnected());
            mSensor = (Sensor) device;
            mSensorData.mSensorMode = mSensor.getSensorMode();
            // The group-changed flag is copied only here, and ChangeGroupDone clears it on the
            // sensor.
            mSensorData.mGroupChanged = mSensor.getGroupChanged();
            if (mISensorView != null) {
                mISensorView.updateStatus();
            }
            // Re-caching on each resume moves the baseline for isAttributeChange to the state seen
            // at this moment.
            mSensor.cacheAttributes();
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
        // Runs even when the sensor was never found, because the bind in the constructor always
        // took place.
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public SensorData getData() {
        return mSensorData;
    }

    @Override
    public void setAction(Action action) {
        // mConnectionManager is set only after mSensor is assigned a Sensor, so past this check
        // the cases below can use mSensor without a null test.
        if (mConnectionManager == null) {
            return;
        }
        switch (action.actionType) {
            case SetName:
                if (mSensor == null || mDeviceManager == null) {
                    Log.e(TAG, "setAction(), SetName action, invalid parameter");
                    return;
                }
                // Renaming needs a non-null current name that differs from the request; for
                // example, renaming "Hall" to "Hall" changes nothing and stores nothing.
                if (mSensor.getShowingName() != null && !mSensor.getShowingName().equals(action.name)) {
                    mSensor.setShowingName(action.name);
                    mSensorData.mName = mSensor.getShowingName();
                    mDeviceManager.updateDevice(mSensor);
                }
                break;
            case ChangeGroupDone:
                mSensor.setGroupChanged(false);
                break;
            // Toggles only the motion part of the mode and keeps daylight as it is: None becomes
            // Pir, Als becomes All, Pir becomes None, and All becomes Als.
            case MotionDetection:
                switch (mSensor.getSensorMode()) {
                    case None:
                        mSensor.sensorMode(SensorMode.Pir);
                        break;
                    case Als:
                        mSensor.sensorMode(SensorMode.All);
                        break;
                    case Pir:
                        mSensor.sensorMode(SensorMode.None);
                        break;
                    case All:
                        mSensor.sensorMode(SensorMode.Als);
                        break;
                    default:
                        break;
                }
                // The snapshot takes the mode the sensor reports right after sensorMode, not the
                // value that was requested.
                mSensorData.mSensorMode = mSensor.getSensorMode();
                if (mISensorView != null) {
                    mISensorView.updateStatus();
                }
                break;
            case DaylightDetection:
                // Toggles only the daylight part of the mode and keeps motion as it is; for
                // example, Pir becomes All and All becomes Pir.
                switch (mSensor.getSensorMode()) {
                    case None:
                        mSensor.sensorMode(SensorMode.Als);
                        break;
                    case Als:
                        mSensor.sensorMode(SensorMode.None);
                        break;
                    case Pir:
                        mSensor.sensorMode(SensorMode.All);
                        break;
                    case All:
                        mSensor.sensorMode(SensorMode.Pir);
                        break;
                    default:
                        break;
                }
                mSensorData.mSensorMode = mSensor.getSensorMode();
                if (mISensorView != null) {
                    mISensorView.updateStatus();
                }
                break;
            case SaveConfig:
                mSensor.saveConfig();
                break;
            default:
                break;
        }
        // Every action ends with a redraw, so the two mode toggles redraw twice and SetName
        // redraws even when nothing changed.
        if (mISensorView != null) {
            mISensorView.updateStatus();
        }
    }

    @Override
    public boolean isAttributeChange() {
        if (mSensor == null) {
            return false;
        }
        return mSensor.compareAttributes();
    }

    /**
     * The first argument is the topic and the second is the payload; the payload's "target" field
     * picks the branch. The snapshot is refreshed from the sensor object, not from the payload
     * values.
     */
    private void parseDeviceMessage(String message, String value) {
        switch (message) {
            case "v2/rsp/get/device":
                String getData = ConnectionMessageParser.getString(value, "target");
                switch (getData) {
                    case "status":
                        mSensorData.mMotionEnabled = mSensor.getPirEnabled();
                        mSensorData.mSensorMode = mSensor.getSensorMode();
                        if (mISensorView != null) {
                            mISensorView.updateStatus();
                        }
                        break;
                    default:
                        break;
                }
                break;

            case "v2/rsp/set/uleds":
                String setData = ConnectionMessageParser.getString(value, "target");
                switch (setData) {
                    // A trigger_mode reply changes only the mode, while pir_enable below refreshes
                    // both the motion flag and the mode.
                    case "trigger_mode":
                        mSensorData.mSensorMode = mSensor.getSensorMode();
                        if (mISensorView != null) {
                            mISensorView.updateStatus();
                        }
                        break;
                    case "pir_enable":
                        mSensorData.mMotionEnabled = mSensor.getPirEnabled();
                        mSensorData.mSensorMode = mSensor.getSensorMode();
                        if (mISensorView != null) {
                            mISensorView.updateStatus();
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

}
