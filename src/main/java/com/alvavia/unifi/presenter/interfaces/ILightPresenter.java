/*
 * Contract for a single light: the view reads LedData through getLedData and sends Action requests
 * through setAction. Besides its type, an Action carries a dim level, a power flag and a name.
 */
package com.alvavia.unifi.presenter.interfaces;

public interface ILightPresenter extends IBasePresenter {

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
        public boolean power;
        public String name;
    }

    class LedData {
        public boolean mPower;
        public int mDim;
        public String mName;
        public String mModel;
        public boolean mOnline;

        public LedData() {
        }

        /**
         * Every field is a String, int or boolean, so the copy shares no mutable state with the
         * source.
         */
        public LedData(LedData ledData) {
            mPower = ledData.mPower;
            mDim = ledData.mDim;
            mName = ledData.mName;
            mModel = ledData.mModel;
            mOnline = ledData.mOnline;
        }
    }

    LedData getLedData();
    void setAction(final Action action);
}
