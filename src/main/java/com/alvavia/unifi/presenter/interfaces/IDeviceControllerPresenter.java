/*
 * Presenter that controls one device's power and dim level. A user object can be registered
 * through setIDeviceControllerPresenterUser, and that object exposes its own updateData callback,
 * separate from the presenter's updateData. The view reads state with getData and sends dim,
 * naming and save requests through setAction.
 */
package com.alvavia.unifi.presenter.interfaces;

public interface IDeviceControllerPresenter extends IBasePresenter {
    void setAction(Action action);

    void setIDeviceControllerPresenterUser(IDeviceControllerPresenterUser user);

    void updateData();

    DeviceControllerData getData();

    class DeviceControllerData {
        public boolean mPower;
        public int mDim;
        public String mName;
        public String mModel;
        public boolean mOnline;

        public DeviceControllerData(DeviceControllerData deviceControllerData) {
            this.mPower = deviceControllerData.mPower;
            this.mDim = deviceControllerData.mDim;
            this.mName = deviceControllerData.mName;
            this.mModel = deviceControllerData.mModel;
            this.mOnline = deviceControllerData.mOnline;
        }

        /**
         * Starts powered off and offline; mDim keeps its default of 0 and the strings stay null.
         */
        public DeviceControllerData() {
            this.mPower = false;
            this.mOnline = false;
        }
    }

    class Action {
        public enum ActionType {
            Dim,
            IncreaseDim,
            DecreaseDim,
            SaveState,
            SetName,
            StartDim, StopDim
        }

        public ActionType actionType;

        public int dim;

        public String name;
    }

    interface IDeviceControllerPresenterUser {
        void updateData();
    }
}
