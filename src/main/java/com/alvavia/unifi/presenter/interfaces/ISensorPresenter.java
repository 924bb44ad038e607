/*
 * Declares what the sensor screen asks of its presenter: the screen sends Action objects, reads a
 * SensorData snapshot, and asks whether any attribute was changed.
 */
package com.alvavia.unifi.presenter.interfaces;

import com.alvavia.unifi.presenter.device.SensorMode;

public interface ISensorPresenter extends IBasePresenter {
    void setAction(Action action);

    SensorData getData();

    boolean isAttributeChange();

    class SensorData {
        public String mName;
        public String mModel;
        public boolean mMotionEnabled;
        public SensorMode mSensorMode = SensorMode.None;
        public boolean mGroupChanged = false;

        /**
         * Copies each of the five fields; a new SensorData made without a source starts with mode
         * None and mGroupChanged false.
         */
        public SensorData(SensorData sensorData) {
            this.mName = sensorData.mName;
            this.mModel = sensorData.mModel;
            this.mMotionEnabled = sensorData.mMotionEnabled;
            this.mSensorMode = sensorData.mSensorMode;
            this.mGroupChanged = sensorData.mGroupChanged;
        }

        public SensorData() {
        }
    }

    class Action {
        public enum ActionType {
            SetName,
            ChangeGroupDone,
            MotionDetection,
            DaylightDetection,
            SaveConfig
        }

        public ActionType actionType;
        public String name;
    }
}
