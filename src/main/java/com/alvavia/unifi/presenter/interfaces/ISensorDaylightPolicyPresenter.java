/*
 * Declares the contract between the daylight-policy view and its presenter: the view sends Action
 * objects, reads a SensorDaylightPolicyData snapshot, and binds a list of DeviceSelector rows
 * through setAdapter().
 */
package com.alvavia.unifi.presenter.interfaces;

import android.widget.ListView;

import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.LocateController;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

public interface ISensorDaylightPolicyPresenter extends IBasePresenter {
    /**
     * One row of the device list: the device, whether it is ticked, and a LocateController that
     * each new row creates for itself.
     */
    class DeviceSelector {
        public Device mDevice;
        public boolean mSelected;
        public LocateController mLocateController = new LocateController();
    }

    class SensorDaylightPolicyData {
        public String mSensorName;
        public int mLux;
        public int mDaylightDim;
        public int mNumber;
        public boolean mAllSelected;

        public SensorDaylightPolicyData() {

        }

        /**
         * Copies the five fields one by one, so a snapshot handed out later is not changed when
         * the source changes.
         */
        public SensorDaylightPolicyData(SensorDaylightPolicyData sensorDaylightPolicyData) {
            this.mSensorName = sensorDaylightPolicyData.mSensorName;
            this.mLux = sensorDaylightPolicyData.mLux;
            this.mDaylightDim = sensorDaylightPolicyData.mDaylightDim;
            this.mNumber = sensorDaylightPolicyData.mNumber;
            this.mAllSelected = sensorDaylightPolicyData.mAllSelected;
        }
    }

    class Action {
        public enum ActionType {
            DaylightDim,
            SaveDaylightDim,
            GetLux,
            SaveConfig,
            Locate,
            UpdateDevices,
            SelectDevice,
            SelectAll,
            ChangeGroupDone
        }

        /**
         * mActionType selects the step; mDaylightDim and deviceSelector carry the values that go
         * with it.
         */
        public ActionType mActionType;
        public int mDaylightDim;
        public DeviceSelector deviceSelector;
    }

    void setAdapter(IGenericAdapterView genericAdapterView, ListView listView);

    void setAction(Action action);

    SensorDaylightPolicyData getData();

    void refresh();

    boolean isUpdatingDevices();
}
