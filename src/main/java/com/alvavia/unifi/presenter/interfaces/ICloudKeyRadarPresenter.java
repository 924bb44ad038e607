/*
 * Presenter whose view reads a snapshot through getData, holding only whether Bluetooth is
 * available, and sends requests through setAction.
 */
package com.alvavia.unifi.presenter.interfaces;

public interface ICloudKeyRadarPresenter extends IBasePresenter {
    class CloudKeyRadarData {
        public boolean mBluetoothAvailable;

        /**
         * Bluetooth counts as unavailable until it is set.
         */
        public CloudKeyRadarData() {
            this.mBluetoothAvailable = false;
        }

        public CloudKeyRadarData(CloudKeyRadarData cloudKeyRadarData) {
            this.mBluetoothAvailable = cloudKeyRadarData.mBluetoothAvailable;
        }
    }

    class Action {
        public enum ActionType {

        }

        public ActionType actionType;

    }

    CloudKeyRadarData getData();

    void setAction(Action action);
}
