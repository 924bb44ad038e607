/*
 * Contract for a firmware updater screen: the view binds three lists, one per Update category,
 * through separate adapter setters. It reads the counts through getFirmwareUpdaterData and issues
 * Action requests through setAction. FirmwareUpdaterData keeps one count per category plus an
 * all-updated flag.
 */
package com.alvavia.unifi.presenter.interfaces;

import android.widget.ListView;

import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.Utility;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

public interface IFirmwareUpdaterPresenter extends IBasePresenter {

    /**
     * There are three categories, and each has a matching adapter setter and count field in
     * FirmwareUpdaterData.
     */
    enum Update {
        NeedUpdate,
        UpToDate,
        AdoptedByController
    }

    class FirmwareUpdaterData {
        public int mNeedUpdateCount;
        public int mAdoptedByControllerCount;
        public int mUpToDateCount;
        public boolean mAllUpdated;

        /**
         * mAdoptedByControllerCount is not assigned here, but it still starts at 0 as the Java
         * default for an int field.
         */
        public FirmwareUpdaterData() {
            mNeedUpdateCount = 0;
            mUpToDateCount = 0;
            mAllUpdated = false;
        }

        public FirmwareUpdaterData(final FirmwareUpdaterData firmwareUpdaterData) {
            mNeedUpdateCount = firmwareUpdaterData.mNeedUpdateCount;
            mAdoptedByControllerCount = firmwareUpdaterData.mAdoptedByControllerCount;
            mUpToDateCount = firmwareUpdaterData.mUpToDateCount;
            mAllUpdated = firmwareUpdaterData.mAllUpdated;
        }
    }

    /**
     * device and mFirmwareUpdateChannel are payload beside actionType; the implementing presenter
     * decides which one each type reads.
     */
    class Action {
        public enum ActionType {
            UpdateAll,
            Update,
            FirmwareUpdateChannelChange
        }
        public ActionType actionType;
        public Device device;
        public Utility.FirmwareUpdateChannel mFirmwareUpdateChannel;
    }

    FirmwareUpdaterData getFirmwareUpdaterData();
    void setNeedUpdateAdapter(final IGenericAdapterView iGenericAdapterView, ListView listView);
    void setAdoptedByControllerAdapter(final IGenericAdapterView iGenericAdapterView, ListView listView);
    void setUpToDateAdapter(final IGenericAdapterView iGenericAdapterView, ListView listView);
    void setAction(final Action action);

}
