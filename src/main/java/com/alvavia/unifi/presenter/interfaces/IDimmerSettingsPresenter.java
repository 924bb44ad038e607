/*
 * Defines the contract between a dimmer settings screen and its presenter: the view reads a
 * DimmerSettingsData snapshot through getData, sends user requests as Action objects through
 * setAction, and queries isAttributeChange. DimmerSettingsData holds the device attributes shown
 * on screen and has a copy constructor for taking a separate snapshot. Action pairs an ActionType
 * with the payload fields a request may need.
 */
package com.alvavia.unifi.presenter.interfaces;

import com.alvavia.unifi.presenter.utility.LocateController;
import com.alvavia.unifi.presenter.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public interface IDimmerSettingsPresenter extends IBasePresenter {

    int FIRMWARE_UPGRADE_STATE = 30;

    /**
     * Classes nested in an interface are implicitly public and static, so this holder is created
     * without any presenter instance.
     */
    class DimmerSettingsData {
        public String mName;
        public String mMac;
        public String mModel;
        public String mIp;
        public List<String> mControllableGroup;
        public double mUpTime;
        public String mEnergy;
        public String mFirmware;
        public boolean mFirmwareNeedUpdate = false;
        public boolean mOnline;
        public boolean mRimState;
        public boolean mBluetooth;
        public LocateController mLocateController;
        public boolean mAdopted;
        public String mConnectionType;
        public boolean mSwitchMode = false;

        public DimmerSettingsData() {
            // The default constructor gives each instance its own LocateController, while every
            // other reference field, including mControllableGroup, starts null.
            mLocateController = new LocateController();
        }

        /**
         * Copy constructor; the source's mControllableGroup must be non-null, because ArrayList's
         * copy constructor throws NullPointerException on null.
         */
        public DimmerSettingsData(DimmerSettingsData dimmerSettingsData) {
            mName = dimmerSettingsData.mName;
            mMac = dimmerSettingsData.mMac;
            mModel = dimmerSettingsData.mModel;
            mIp = dimmerSettingsData.mIp;
            // The list itself is copied, so adding or removing entries on the copy leaves the
            // source untouched; the String elements are shared, which is harmless since Strings
            // are immutable.
            mControllableGroup = new ArrayList<>(dimmerSettingsData.mControllableGroup);
            mUpTime = dimmerSettingsData.mUpTime;
            mEnergy = dimmerSettingsData.mEnergy;
            mFirmware = dimmerSettingsData.mFirmware;
            mFirmwareNeedUpdate = dimmerSettingsData.mFirmwareNeedUpdate;
            mOnline = dimmerSettingsData.mOnline;
            mRimState = dimmerSettingsData.mRimState;
            mBluetooth = dimmerSettingsData.mBluetooth;
            mAdopted = dimmerSettingsData.mAdopted;
            // Reference copy: both instances share one LocateController, so a change made through
            // either one is seen by the other.
            mLocateController = dimmerSettingsData.mLocateController;
            mConnectionType = dimmerSettingsData.mConnectionType;
            mSwitchMode = dimmerSettingsData.mSwitchMode;
        }
    }

    /**
     * Beside actionType, an Action carries a name, a rim state, a firmware update channel, a
     * Bluetooth flag and a switch mode; the implementing presenter decides which fields each type
     * reads.
     */
    class Action {
        public enum ActionType {
            SetName,
            FactoryReset,
            FirmwareUpgrade,
            Reboot,
            Locate,
            RimState,
            FirmwareUpdateChannelChange,
            EnableBluetooth,
            SwitchMode,
            SaveConfig
        }
        public ActionType actionType;
        public String name;
        public boolean mRimState;
        public Utility.FirmwareUpdateChannel mFirmwareUpdateChannel;
        public boolean mBluetoothEnabled;
        public boolean mSwitchMode;
    }

    DimmerSettingsData getData();
    void setAction(Action action);
    boolean isAttributeChange();

}
