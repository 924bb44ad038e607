/*
 * Contract for a light settings screen: the view reads a LightSettingsData snapshot through
 * getData, queries isAttributeChange, and sends Action requests through setAction. The snapshot
 * holds Wi-Fi, network, identity, uptime, energy, firmware and Bluetooth fields plus a
 * LocateController. It follows the layout of IDimmerSettingsPresenter, but has no group list, rim
 * state or switch mode, and adds Wi-Fi and network fields.
 */
package com.alvavia.unifi.presenter.interfaces;

import com.alvavia.unifi.presenter.utility.LocateController;
import com.alvavia.unifi.presenter.utility.Utility;

public interface ILightSettingsPresenter extends IBasePresenter {

    int FIRMWARE_UPGRADE_STATE = 30;

    class LightSettingsData {
        public String mName;
        public String mWifi;
        public int mWifiQuality;
        public String mMac;
        public String mModel;
        public String mIp;
        public double mTime;
        public String mEnergy;
        public String mFirmware;
        public String mNetwork;
        public boolean mFirmwareNeedUpdate = false;
        public boolean mOnline;
        public boolean mBluetooth;
        public LocateController mLocateController;
        public boolean mAdopted;
        public String mConnectionType;

        /**
         * Only the LocateController is created here; all other reference fields start null.
         */
        public LightSettingsData() {
            mLocateController = new LocateController();
        }
        /**
         * The LocateController is shared by reference, so copy and source use the same controller;
         * all other fields are Strings or primitives, so the rest of the copy is independent.
         */
        public LightSettingsData(LightSettingsData ledSettingsData) {
            mName = ledSettingsData.mName;
            mWifi = ledSettingsData.mWifi;
            mWifiQuality = ledSettingsData.mWifiQuality;
            mMac = ledSettingsData.mMac;
            mModel = ledSettingsData.mModel;
            mIp = ledSettingsData.mIp;
            mTime = ledSettingsData.mTime;
            mEnergy = ledSettingsData.mEnergy;
            mFirmware = ledSettingsData.mFirmware;
            mNetwork = ledSettingsData.mNetwork;
            mFirmwareNeedUpdate = ledSettingsData.mFirmwareNeedUpdate;
            mOnline = ledSettingsData.mOnline;
            mLocateController = ledSettingsData.mLocateController;
            mBluetooth = ledSettingsData.mBluetooth;
            mAdopted = ledSettingsData.mAdopted;
            mConnectionType = ledSettingsData.mConnectionType;
        }
    }

    /**
     * Beside actionType, an action carries a name, a firmware update channel and a Bluetooth flag.
     */
    class Action {
        public enum ActionType {
            SetName,
            Locate,
            FactoryReset,
            FirmwareUpgrade,
            Reboot,
            FirmwareUpdateChannelChange,
            EnableBluetooth,
            SaveConfig
        }
        public ActionType actionType;
        public String name;
        public Utility.FirmwareUpdateChannel firmwareUpdateChannel;
        public boolean mBluetoothEnabled;
    }

    LightSettingsData getData();
    boolean isAttributeChange();
    void setAction(final Action action);
}
