/*
 * Contract for controlling one group: the view reads name, model, power, dim level and connection
 * state from getGroupControllerData and sends Action requests through setAction. The data class
 * holds only Strings, ints and booleans, so a copy is independent of its source.
 */
package com.alvavia.unifi.presenter.interfaces;

public interface IGroupControllerPresenter extends IBasePresenter {

    class GroupControllerData {
        public String mName;
        public String mModel;
        public boolean mPower;
        public int mDim;
        public boolean mConnected;

        public GroupControllerData() {}

        public GroupControllerData(GroupControllerData groupControllerData) {
            mName = groupControllerData.mName;
            mModel = groupControllerData.mModel;
            mPower = groupControllerData.mPower;
            mDim = groupControllerData.mDim;
            mConnected = groupControllerData.mConnected;
        }
    }

    /**
     * Beside actionType, an Action carries a dim level and a name; the implementing presenter
     * decides which of them each type uses.
     */
    class Action {
        public enum ActionType {
            Power,
            Dim,
            IncreaseDim,
            DecreaseDim,
            SaveState,
            SetName,
            StartDim,
            StopDim
        }
        public ActionType actionType;
        public int dim;
        public String name;
    }

    GroupControllerData getGroupControllerData();
    void setAction(final Action action);
}
