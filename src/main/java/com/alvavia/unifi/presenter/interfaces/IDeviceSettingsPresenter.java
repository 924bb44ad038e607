/*
 * Presenter for one device's settings. getData returns a DeviceSettingsData snapshot covering
 * identity, network, firmware, and the light, buzzer, Bluetooth and PIR sensor options. setAction
 * carries a single change or command, such as rename, locate, reboot, factory reset or firmware
 * upgrade. Fixed option tables list the allowed light and buzzer durations, brightness steps and
 * delay times.
 */
package com.alvavia.unifi.presenter.interfaces;

import com.alvavia.unifi.presenter.device.Sensor;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.LocateController;
import com.alvavia.unifi.presenter.utility.Utility;

public interface IDeviceSettingsPresenter extends IBasePresenter {
    class DeviceSettingsData {
        public Device.Product mProduct;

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

        public LocateController mLocateController;

        public String mConnectionType;

        public boolean mFirmwareNeedUpdate = false;
        public boolean mOnline;
        public boolean mAdopted;

        public boolean mPirEnabled = false;
        public Sensor.PirSensitivity mPirSensitivity;
        public int mDelayTime;
        public boolean mSensorIndicatorLed;

        public boolean mBluetooth;

        public int mLightDuration;
        public boolean mBuzzer;
        public int mBuzzerDuration;

        public int mLightBrightness;

        /**
         * Copies every field by assignment, so the LocateController is shared with the source; the
         * no-argument constructor creates a new one instead.
         */
        public DeviceSettingsData(DeviceSettingsData deviceSettingsData) {
            this.mProduct = deviceSettingsData.mProduct;
            this.mName = deviceSettingsData.mName;
            this.mWifi = deviceSettingsData.mWifi;
            this.mWifiQuality = deviceSettingsData.mWifiQuality;
            this.mMac = deviceSettingsData.mMac;
            this.mModel = deviceSettingsData.mModel;
            this.mIp = deviceSettingsData.mIp;
            this.mTime = deviceSettingsData.mTime;
            this.mEnergy = deviceSettingsData.mEnergy;
            this.mFirmware = deviceSettingsData.mFirmware;
            this.mNetwork = deviceSettingsData.mNetwork;
            this.mFirmwareNeedUpdate = deviceSettingsData.mFirmwareNeedUpdate;
            this.mOnline = deviceSettingsData.mOnline;
            this.mLocateController = deviceSettingsData.mLocateController;
            this.mBluetooth = deviceSettingsData.mBluetooth;
            this.mLightDuration = deviceSettingsData.mLightDuration;
            this.mBuzzer = deviceSettingsData.mBuzzer;
            this.mBuzzerDuration = deviceSettingsData.mBuzzerDuration;
            this.mLightBrightness = deviceSettingsData.mLightBrightness;
            this.mAdopted = deviceSettingsData.mAdopted;
            this.mConnectionType = deviceSettingsData.mConnectionType;
            this.mPirEnabled = deviceSettingsData.mPirEnabled;
            this.mPirSensitivity = deviceSettingsData.mPirSensitivity;
            this.mDelayTime = deviceSettingsData.mDelayTime;
            this.mSensorIndicatorLed = deviceSettingsData.mSensorIndicatorLed;
        }

        /**
         * Only the LocateController is created here; the other fields keep Java defaults, and
         * mFirmwareNeedUpdate and mPirEnabled are set to false by their initializers.
         */
        public DeviceSettingsData() {
            this.mLocateController = new LocateController();
        }
    }

    class Action {
        public enum ActionType {
            SetName,
            Locate,
            FactoryReset,
            FirmwareUpgrade,
            Reboot,
            FirmwareUpdateChannelChange,

            EnableBluetooth,
            SetLightDuration,
            SetLightSensitivity,

            EnableBuzzer,
            SetBuzzerDuration,

            SaveConfig,

            PirEnabled, SetLightBrightness, SetPirSensitivity, SetDelayTime, IndicatorLed
        }

        /**
         * actionType names the request, and the other fields carry its values, such as a name,
         * durations, brightness, a firmware update channel or PIR options.
         */
        public ActionType actionType;

        public String name;

        public int mLightDuration;
        public boolean mBuzzer;
        public int mBuzzerDuration;
        public boolean mBluetoothEnabled;
        public int mLightBrightness;

        public Utility.FirmwareUpdateChannel firmwareUpdateChannel;

        public boolean mPirEnabled;
        public Sensor.PirSensitivity mPirSensitivity;
        public int mDelayTime;
        public boolean mSensorIndicatorLed;
    }

    int FIRMWARE_UPGRADE_STATE = 30;

    /**
     * Eight duration choices; the last two are written as products: 1 * 60 * 2 = 120 and 1 * 60 *
     * 5 = 300.
     */
    int[] LIGHT_DURATION = {1, 5, 10, 15, 30, 60, (1 * 60 * 2), (1 * 60 * 5)};
    /**
     * The same eight steps as LIGHT_DURATION multiplied by 1000, so index 0 holds 1000, index 6
     * holds 120000 and index 7 holds 300000.
     */
    int[] BUZZER_DURATION = {1000, 5000, 10000, 15000, 30000, 60000, (1000 * 60 * 2), (1000 * 60 * 5)};
    /**
     * Ten brightness steps, from 10 to 100 in increments of 10.
     */
    int[] LIGHT_BRIGHTNESS = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
    /**
     * Four delay choices: 0, 15 * 60 = 900, 30 * 60 = 1800 and 1 * 60 * 60 = 3600.
     */
    int[] DELAY_TIME = {0, 15 * 60, 30 * 60, 1 * 60 * 60};

    DeviceSettingsData getData();

    void setAction(Action action);

    boolean isAttributeChange();
}
