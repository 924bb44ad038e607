/*
 * Declares what the sensor settings screen asks of its presenter: Action objects carry edits in,
 * SensorSettingsData snapshots carry state out, and isAttributeChange() reports whether an
 * attribute changed. MOTION_DURATION lists the durations offered, nine steps from 15 seconds up to
 * 3600 seconds.
 */
package com.alvavia.unifi.presenter.interfaces;

import com.alvavia.unifi.presenter.device.Sensor;
import com.alvavia.unifi.presenter.device.SensorMode;

public interface ISensorSettingsPresenter extends IBasePresenter {
    class SensorSettingsData {
        public String mName;
        public SensorMode mSensorMode = SensorMode.None;
        public boolean mPirEnabled = false;
        /**
         * Every instance starts with its own PirPolicy object, which the copy constructor fills
         * instead of replacing.
         */
        public Sensor.PirPolicy mPirPolicy = new Sensor.PirPolicy();
        public int mMotionDuration;
        public Sensor.PirSensitivity mPirSensitivity = Sensor.PirSensitivity.Low;
        public int mDaylightDim;
        /**
         * The daylight policy update time is kept as text and copied as it is.
         */
        public String mDaylightPolicyUpdateTimestamp;

        public SensorSettingsData(SensorSettingsData sensorSettingsData) {
            this.mName = sensorSettingsData.mName;
            this.mSensorMode = sensorSettingsData.mSensorMode;
            this.mPirEnabled = sensorSettingsData.mPirEnabled;
            // The four PIR policy values are copied into this object's own PirPolicy, so editing
            // the copy's policy leaves the source's policy untouched.
            this.mPirPolicy.mAction.mPower = sensorSettingsData.mPirPolicy.mAction.mPower;
            this.mPirPolicy.mAction.mDim = sensorSettingsData.mPirPolicy.mAction.mDim;
            this.mPirPolicy.mPostAction.mPower = sensorSettingsData.mPirPolicy.mPostAction.mPower;
            this.mPirPolicy.mPostAction.mDim = sensorSettingsData.mPirPolicy.mPostAction.mDim;
            this.mMotionDuration = sensorSettingsData.mMotionDuration;
            this.mPirSensitivity = sensorSettingsData.mPirSensitivity;
            this.mDaylightDim = sensorSettingsData.mDaylightDim;
            this.mDaylightPolicyUpdateTimestamp = sensorSettingsData.mDaylightPolicyUpdateTimestamp;
        }

        public SensorSettingsData() {
        }
    }

    class Action {
        public enum ActionType {
            SetPirPolicy,
            SetPirPolicySync,
            MotionDetection,
            DaylightDetection,
            MotionDuration,
            MotionSensitivity,
            DaylightDim,
            SaveDaylightDim,
            Save,
            SaveConfig
        }

        public ActionType actionType;

        /**
         * Each Action starts with its own PirPolicy object.
         */
        public Sensor.PirPolicy mPirPolicy = new Sensor.PirPolicy();
        public boolean mMotionDetection;
        public boolean mDaylightDetection;
        public int mMotionDuration;
        public Sensor.PirSensitivity mPirSensitivity;
        public int mDaylightDim;
    }

    // Seconds the lights stay on after a motion.
    int[] MOTION_DURATION = {15, 30, 60, (1 * 60 * 2), (1 * 60 * 5), (1 * 60 * 10), (1 * 60 * 15), (1 * 60 * 30), (1 * 60 * 60)};

    SensorSettingsData getData();

    void setAction(Action action);

    boolean isAttributeChange();
}
