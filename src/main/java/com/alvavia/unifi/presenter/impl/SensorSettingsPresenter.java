/*
 * Binds to MainService when constructed and, once connected, looks up the device named by
 * deviceName. If that device is a Sensor, it registers two listeners, requests the PIR and
 * daylight policies and copies the sensor's current values into the SensorSettingsData that the
 * view reads through getData. View actions passed to setAction write changes to the sensor, mirror
 * them into that data and ask the view to refresh. Device replies arriving through either listener
 * re-read the sensor's values into the data. onDestroy must run to remove the listeners and
 * release the service binding.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavia.unifi.presenter.device.Sensor;
import com.alvavia.unifi.presenter.device.SensorMode;
import com.alvavia.unifi.presenter.interfaces.ISensorSettingsPresenter;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.listener.IConnectionStatusListener;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.ConnectionMessageParser;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.view.interfaces.ISensorSettingsView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SensorSettingsPresenter implements ISensorSettingsPresenter {
    private static final String TAG = "SensorSettingsPresenter";

    private Context mContext;

    private ISensorSettingsView mISensorSettingsView;
    private ConnectionManager mConnectionManager;

    private ISensorSettingsPresenter.SensorSettingsData mSensorSettingsData;
    private String mDeviceName;

    private Sensor mSensor;
    private MainService mService;


    public SensorSettingsPresenter(ISensorSettingsView sensorSettingsView,
                                   Context context,
                                   String deviceName) {
        mISensorSettingsView = sensorSettingsView;
        mContext = context;

        mDeviceName = deviceName;
        mSensorSettingsData = new ISensorSettingsPresenter.SensorSettingsData();

        // The binding completes asynchronously, so mSensor stays null until onServiceConnected
        // runs; until then setAction ignores actions and isAttributeChange returns false.
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        // Skipped until the connection has resolved a Sensor; the first daylight fetch happens in
        // onServiceConnected, so this only refreshes on later resumes.
        if (mSensor != null) {
            mSensor.getDaylightPolicySync();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        // Null if the service never connected or the named device was not a Sensor; in either case
        // no listeners were added.
        if (mConnectionManager != null) {
            mConnectionManager.removeGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.removeConnectionListener(mIConnectionListener);
        }

        mContext.unbindService(mServiceConnection);
    }

    @Override
    public ISensorSettingsPresenter.SensorSettingsData getData() {
        return mSensorSettingsData;
    }

    @Override
    public void setAction(ISensorSettingsPresenter.Action action) {
        // Actions that arrive before the sensor is resolved are dropped, not queued.
        if (mSensor == null) {
            return;
        }
        switch (action.actionType) {
            case SetPirPolicy:
                // Only the clamped local copy changes here; nothing is sent to the sensor until
                // SetPirPolicySync or Save.
                convertPirPolicy(action.mPirPolicy);
                if (mISensorSettingsView != null) {
                    mISensorSettingsView.updateStatus();
                }
                break;
            case MotionDetection:
                // The mode combines a motion (Pir) part and a daylight (Als) part; this toggles
                // the motion part and keeps the daylight part, e.g. Als with motion on becomes
                // All, and All with motion off becomes Als.
                switch (mSensor.getSensorMode()){
                    case None:
                        mSensor.sensorMode(action.mMotionDetection ? SensorMode.Pir : SensorMode.None);
                        break;
                    case Pir:
                        mSensor.sensorMode(action.mMotionDetection ? SensorMode.Pir : SensorMode.None);
                        break;
                    case Als:
                        mSensor.sensorMode(action.mMotionDetection ? SensorMode.All : SensorMode.Als);
                        break;
                    case All:
                        mSensor.sensorMode(action.mMotionDetection ? SensorMode.All : SensorMode.Als);
                        break;
                }

                // The mode is read back from the sensor rather than computed here, so the data
                // shows whatever sensorMode actually stored.
                mSensorSettingsData.mSensorMode = mSensor.getSensorMode();
                if (mISensorSettingsView != null) {
                    mISensorSettingsView.updateStatus();
                }
                break;
            case DaylightDetection:
                // The same combination applies to the daylight part: Pir with daylight on becomes
                // All, and All with daylight off becomes Pir.
                switch (mSensor.getSensorMode()){
                    case None:
                        mSensor.sensorMode(action.mDaylightDetection ? SensorMode.Als : SensorMode.None);
                        break;
                    case Pir:
                        mSensor.sensorMode(action.mDaylightDetection ? SensorMode.All : SensorMode.Pir);
                        break;
                    case Als:
                        mSensor.sensorMode(action.mDaylightDetection ? SensorMode.Als : SensorMode.None);
                        break;
                    case All:
                        mSensor.sensorMode(action.mDaylightDetection ? SensorMode.All : SensorMode.Pir);
                        break;
                }
                mSensorSettingsData.mSensorMode = mSensor.getSensorMode();
                if (mISensorSettingsView != null) {
                    mISensorSettingsView.updateStatus();
                }
                break;
            case MotionDuration:
                mSensor.duration(action.mMotionDuration);
                mSensorSettingsData.mMotionDuration = action.mMotionDuration;
                if (mISensorSettingsView != null) {
                    mISensorSettingsView.updateStatus();
                }
                break;
            case MotionSensitivity:
                mSensor.pirSensitivity(action.mPirSensitivity);
                mSensorSettingsData.mPirSensitivity = action.mPirSensitivity;
                if (mISensorSettingsView != null) {
                    mISensorSettingsView.updateStatus();
                }
                break;

            case DaylightDim:
                int dim = action.mDaylightDim;
                mSensor.daylightDim(dim);
                // The requested value is stored as sent, not read back from the sensor.
                mSensorSettingsData.mDaylightDim = action.mDaylightDim;
                if (mISensorSettingsView != null) {
                    mISensorSettingsView.updateStatus();
                }
                break;
            case SetPirPolicySync:
                convertPirPolicy(action.mPirPolicy);
                // The policy sent is the clamped copy that convertPirPolicy just wrote, so a dim
                // of 5 goes out as 10 with power off.
                mSensor.setPirPolicySync(mSensorSettingsData.mPirPolicy);
                if (mISensorSettingsView != null) {
                    mISensorSettingsView.updateStatus();
                }
                break;
            case SaveDaylightDim:
                // Pushes the daylight policy the sensor already holds; the local data and the view
                // are left untouched.
                mSensor.setDaylightPolicySync();
                break;
            case Save:
                // Save sends the values accumulated in the local data, not values carried by this
                // action.
                mSensor.setPirPolicySync(mSensorSettingsData.mPirPolicy);
                mSensor.pirEnabled(mSensorSettingsData.mPirEnabled);
                mSensor.duration(mSensorSettingsData.mMotionDuration);
                mSensor.pirSensitivity(mSensorSettingsData.mPirSensitivity);
                break;

            case SaveConfig:
                mSensor.saveConfig();
                break;
        }
    }

    @Override
    public boolean isAttributeChange() {
        // Compares against the snapshot that cacheAttributes took at the end of
        // onServiceConnected.
        return mSensor != null && mSensor.compareAttributes();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the binder returned for MainService is a MainBinder.
            mService = ( (MainService.MainBinder) service ).getService();
            Device device = mService.getDeviceManager().getDevice(mDeviceName);

            // instanceof is also false for a null lookup, so an unknown name closes the view and
            // leaves mConnectionManager unset and no listeners registered.
            if (device instanceof Sensor) {
                mSensor = (Sensor) device;
            } else {
                mISensorSettingsView.destroy();
                return;
            }

            mConnectionManager = mService.getConnectionManager();
            mConnectionManager.addGetConnectionMessageListener(mIConnectionStatusListener);
            mConnectionManager.addConnectionListener(mIConnectionListener);

            // Values copied below are whatever the sensor holds now; later replies reaching the
            // listeners refresh them.
            mSensor.getPirPolicySync();
            mSensor.getDaylightPolicySync();

            mSensorSettingsData.mName = mSensor.getShowingName();
            convertPirPolicy(mSensor.getPirPolicy());
            mSensorSettingsData.mMotionDuration = mSensor.getDuration();
            mSensorSettingsData.mPirEnabled = mSensor.getPirEnabled();

            mSensorSettingsData.mSensorMode = mSensor.getSensorMode();
            mSensorSettingsData.mPirSensitivity = mSensor.getPirSensitivity();

            if (mISensorSettingsView != null) {
                mISensorSettingsView.updateStatus();
            }

            // Taken after the data is filled, this gives compareAttributes its baseline for
            // isAttributeChange.
            mSensor.cacheAttributes();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared; mSensor and the registered listeners are
            // kept.
            mService = null;
        }
    };

    private IConnectionStatusListener mIConnectionStatusListener = new IConnectionStatusListener() {
        @Override
        public void onConnectionChanged(Device device, boolean isConnect) {
            if (mISensorSettingsView == null || mSensor == null) {
                return;
            }

            if (!mSensor.getName().equals(device.getName())) {
                return;
            }
        }

        @Override
        public void onMessageGot(Device device, String event, String message) {
            // mSensor is not null-checked here because this listener is only registered after
            // mSensor has been assigned, and it is never reset.
            if (mSensor.getName().equals(device.getName())) {
                parseDeviceMessage(event, message);
            }
        }
    };

    private IConnectionListener mIConnectionListener = new IConnectionListener() {
        @Override
        public void onResponse(Device device, Topic topic, String message) {
            boolean needToParse = false;
            // Replies are ignored while the view is hidden, when the device is null, or when they
            // belong to another device.
            if (mISensorSettingsView == null || !mISensorSettingsView.getVisibility() ||
                    mSensor == null || device == null || !mSensor.getName().equals(device.getName())) {
                return;
            }

            // Topics not listed here leave needToParse false, so the view is not refreshed.
            switch (topic) {
                case MotionEnabled:
                    mSensorSettingsData.mPirEnabled = mSensor.getPirEnabled();
                    needToParse = true;
                    break;
                case MotionDuration:
                    mSensorSettingsData.mMotionDuration = mSensor.getDuration();
                    needToParse = true;
                    break;
                case MotionSensitivity:
                    mSensorSettingsData.mPirSensitivity = mSensor.getPirSensitivity();
                    needToParse = true;
                    break;
                case GetPirPolicySync:
                case SetPirPolicySync:
                    // Assigns the sensor's policy object directly, without the dim clamping that
                    // convertPirPolicy applies.
                    mSensorSettingsData.mPirPolicy = mSensor.getPirPolicy();
                    needToParse = true;
                    break;
                case SensorMode:
                    mSensorSettingsData.mSensorMode = mSensor.getSensorMode();
                    needToParse = true;
                    break;
            }

            if (mISensorSettingsView != null && needToParse) {
                mISensorSettingsView.updateStatus();
            }
        }

        @Override
        public void onFailure(Device device, Topic topic, String message) {

        }
    };

    /**
     * Parse message from device
     *
     * @param event   message topic
     * @param message message body
     */
    private void parseDeviceMessage(String event, String message) {
        // As in onResponse, messages are dropped while the view is hidden.
        if (mISensorSettingsView == null || !mISensorSettingsView.getVisibility()) {
            return;
        }

        String target;
        switch (event) {
            case "v2/rsp/get/uleds":
                // The message's "target" field selects which value is refreshed; unlisted targets
                // are ignored.
                target = ConnectionMessageParser.getString(message, "target");
                switch (target) {
                    case "daylight_policy":
                        mSensorSettingsData.mDaylightDim = mSensor.getDaylightDim();
                        long timeStamp = mSensor.getDaylightPolicyUpdateTimestamp();
                        Calendar calendar = Calendar.getInstance();
                        // The timestamp is in seconds, and multiplying by 1000 gives milliseconds;
                        // for example, 86400 formats as 1970-01-02 when the default time zone is
                        // UTC.
                        calendar.setTimeInMillis(timeStamp * 1000L);
                        // Locale.US keeps the date digits and format fixed regardless of the
                        // device locale.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        mSensorSettingsData.mDaylightPolicyUpdateTimestamp = formatter.format(calendar.getTime());

                        if (mISensorSettingsView != null) {
                            mISensorSettingsView.updateStatus();
                        }
                        break;

                    case "pir_policy":
                        convertPirPolicy(mSensor.getPirPolicy());
                        if (mISensorSettingsView != null) {
                            mISensorSettingsView.updateStatus();
                        }
                        break;
                }
                break;
            case "v2/rsp/set/uleds":
                // Each set-response target maps to one field re-read from the sensor: pir_enable
                // to mPirEnabled, light_on_timeout to mMotionDuration, pir_sense to
                // mPirSensitivity, and trigger_mode to mSensorMode.
                target = ConnectionMessageParser.getString(message, "target");
                switch (target) {
                    case "pir_policy":
                        convertPirPolicy(mSensor.getPirPolicy());
                        if (mISensorSettingsView != null) {
                            mISensorSettingsView.updateStatus();
                        }
                        break;
                    case "pir_enable":
                        mSensorSettingsData.mPirEnabled = mSensor.getPirEnabled();
                        if (mISensorSettingsView != null) {
                            mISensorSettingsView.updateStatus();
                        }
                        break;
                    case "light_on_timeout":
                        mSensorSettingsData.mMotionDuration = mSensor.getDuration();
                        if (mISensorSettingsView != null) {
                            mISensorSettingsView.updateStatus();
                        }
                        break;
                    case "pir_sense":
                        mSensorSettingsData.mPirSensitivity = mSensor.getPirSensitivity();
                        if (mISensorSettingsView != null) {
                            mISensorSettingsView.updateStatus();
                        }
                        break;
                    case "trigger_mode":
                        mSensorSettingsData.mSensorMode = mSensor.getSensorMode();
                        if (mISensorSettingsView != null) {
                            mISensorSettingsView.updateStatus();
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clamps both the action and post-action parts: a dim below 10 becomes 10 with power forced
     * off, e.g. dim 5 with power true becomes dim 10 with power false, while dim 40 keeps its
     * power. Power is assigned before dim on each side, so it is decided from the incoming dim
     * even when pirPolicy and the data's policy are the same object.
     */
    private void convertPirPolicy(Sensor.PirPolicy pirPolicy) {
        mSensorSettingsData.mPirPolicy.mAction.mPower = pirPolicy.mAction.mDim < 10 ? false : pirPolicy.mAction.mPower;
        mSensorSettingsData.mPirPolicy.mAction.mDim = pirPolicy.mAction.mDim < 10 ? 10 : pirPolicy.mAction.mDim;
        mSensorSettingsData.mPirPolicy.mPostAction.mPower = pirPolicy.mPostAction.mDim < 10 ? false : pirPolicy.mPostAction.mPower;
        mSensorSettingsData.mPirPolicy.mPostAction.mDim = pirPolicy.mPostAction.mDim < 10 ? 10 : pirPolicy.mPostAction.mDim;
    }
}
