/*
 * Presenter for a dimmer's power and group changes, linked to an IDeviceControllerPresenter
 * through setIDeviceControllerPresenter. getData returns the online, power and group-changed
 * flags.
 */
package com.alvavia.unifi.presenter.interfaces;

public interface IDimmerControllerPresenter extends IBasePresenter {
    void setAction(Action action);

    void setIDeviceControllerPresenter(IDeviceControllerPresenter deviceControllerPresenter);

    DimmerControllerData getData();

    class DimmerControllerData {
        public boolean mOnline;
        public boolean mPower;
        public boolean mGroupChanged;

        public DimmerControllerData(DimmerControllerData dimmerControllerData) {
            this.mOnline = dimmerControllerData.mOnline;
            this.mPower = dimmerControllerData.mPower;
            this.mGroupChanged = dimmerControllerData.mGroupChanged;
        }

        /**
         * All three flags start false.
         */
        public DimmerControllerData() {
            this.mOnline = false;
            this.mPower = false;
            this.mGroupChanged = false;
        }
    }

    class Action {
        public enum ActionType {
            SaveState,
            Power, ChangeGroupDone
        }
        public ActionType actionType;
    }
}
