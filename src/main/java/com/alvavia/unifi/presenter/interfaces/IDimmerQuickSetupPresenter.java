/*
 * Quick-setup presenter that names a dimmer and picks device groups. The view lists GroupSelector
 * rows through setAdapter, selects one group or all of them, sends name and group updates through
 * setAction, and reads the name, number and all-selected state through getData.
 */
package com.alvavia.unifi.presenter.interfaces;

import android.widget.ListView;

import com.alvavia.unifi.presenter.utility.DeviceGroup;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

public interface IDimmerQuickSetupPresenter extends IBasePresenter {
    class DimmerQuickSetupData {
        public String mName;
        public int mNumber;
        public boolean mAllSelected;

        public DimmerQuickSetupData() {

        }

        public DimmerQuickSetupData(DimmerQuickSetupData dimmerQuickSetupData) {
            this.mName = dimmerQuickSetupData.mName;
            this.mNumber = dimmerQuickSetupData.mNumber;
            this.mAllSelected = dimmerQuickSetupData.mAllSelected;
        }
    }

    class Action {
        public enum ActionType {
            UpdateName,
            UpdateGroups,
            SelectGroup,
            SelectAll
        }

        public ActionType actionType;
        public String name;
        public GroupSelector groupSelector;
    }

    /**
     * As a class nested in an interface it is implicitly static; it pairs a DeviceGroup with
     * whether it is selected, and both must be given at construction.
     */
    public class GroupSelector {
        public DeviceGroup mDeviceGroup;
        public boolean mSelected;

        public GroupSelector(DeviceGroup deviceGroup, boolean selected) {
            mDeviceGroup = deviceGroup;
            mSelected = selected;
        }
    }

    void setAdapter(IGenericAdapterView genericAdapterView, ListView listView);

    void setAction(Action action);

    DimmerQuickSetupData getData();
}
