/*
 * Presenter that gives a dimmer a name and a set of devices. The view lists DeviceSelector rows
 * through setAdapter and uses setAction to select one or all of them, rename, locate a device, or
 * send UpdateDevices. It reads the name, number, all-selected state and product back through
 * getData.
 */
package com.alvavia.unifi.presenter.interfaces;

import android.widget.ListView;

import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.LocateController;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

public interface IDimmerAssignerPresenter extends IBasePresenter {
    /**
     * Pairs a device with its selection flag; each selector creates its own LocateController.
     */
    class DeviceSelector {
        public Device mDevice;
        public boolean mSelected;
        public LocateController mLocateController = new LocateController();
    }

    class DimmerAssignerData {
        public String mName;
        public int mNumber;
        public boolean mAllSelected;

        public Device.Product mProduct;

        public DimmerAssignerData() {

        }

        public DimmerAssignerData(DimmerAssignerData dimmerAssignerData) {
            this.mName = dimmerAssignerData.mName;
            this.mNumber = dimmerAssignerData.mNumber;
            this.mAllSelected = dimmerAssignerData.mAllSelected;

            this.mProduct = dimmerAssignerData.mProduct;
        }
    }

    class Action {
        public enum ActionType {
            Locate,
            UpdateName,
            UpdateDevices,
            SelectDevice, SelectAll
        }

        public ActionType actionType;
        public String name;
        public DeviceSelector deviceSelector;
    }

    void setAdapter(IGenericAdapterView genericAdapterView, ListView listView);

    void setAction(Action action);

    DimmerAssignerData getData();
}
