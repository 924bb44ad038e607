/*
 * Contract for a light control presenter: it is linked to an IDeviceControllerPresenter through
 * its setter, exposes online and power state through getData, and receives Action requests through
 * setAction.
 */
package com.alvavia.unifi.presenter.interfaces;

public interface ILightControllerPresenter extends IBasePresenter {

    class LightControllerData {
        public boolean mOnline;
        public boolean mPower;

        /**
         * Both flags are set to false explicitly, which matches Java's boolean default.
         */
        public LightControllerData() {
            mOnline = false;
            mPower = false;
        }

        public LightControllerData(final LightControllerData ledControllerData) {
            mOnline = ledControllerData.mOnline;
            mPower = ledControllerData.mPower;
        }
    }

    class Action {
        public enum ActionType {
            SaveState,
            Power,
        }
        public ActionType actionType;
    }
    void setIDeviceControllerPresenter(final IDeviceControllerPresenter iDeviceControllerPresenter);
    LightControllerData getData();
    void setAction(final Action action);
}
