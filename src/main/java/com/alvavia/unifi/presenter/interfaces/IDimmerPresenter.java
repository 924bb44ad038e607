/*
 * Presenter that controls one dimmer directly. setAction covers power, setting or stepping the dim
 * level, starting and stopping dimming, renaming, saving, and finishing a group change.
 * getDimmerData returns a snapshot.
 */
package com.alvavia.unifi.presenter.interfaces;

public interface IDimmerPresenter extends IBasePresenter {
    void setAction(Action action);

    DimmerData getDimmerData();

    class DimmerData {
        public boolean mPower;
        public int mDim;
        public String mName;
        public String mModel;
        public boolean mGroupChanged = false;
        public boolean mOnline;

        public DimmerData(DimmerData dimmerData) {
            this.mPower = dimmerData.mPower;
            this.mDim = dimmerData.mDim;
            this.mName = dimmerData.mName;
            this.mModel = dimmerData.mModel;
            this.mGroupChanged = dimmerData.mGroupChanged;
            this.mOnline = dimmerData.mOnline;
        }

        /**
         * Starts offline with no group change; power false and dim 0 come from Java defaults, and
         * name and model stay null.
         */
        public DimmerData() {
            this.mGroupChanged = false;
            this.mOnline = false;
        }
    }

    class Action {
        public enum ActionType {
            Power,
            Dim,
            IncreaseDim,
            DecreaseDim,
            SaveState,
            SetName,
            StartDim, StopDim, ChangeGroupDone
        }

        public boolean power;
        public int dim;
        public ActionType actionType;
        public String name;
    }
}
