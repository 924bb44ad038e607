/*
 * Contract for picking device groups: the view binds a ListView through setAdapter, reads the
 * GroupSelectorData flag through getData and sends Action requests through setAction. Each row is
 * a GroupSelector pairing a DeviceGroup with a selected flag.
 */
package com.alvavia.unifi.presenter.interfaces;

import android.widget.ListView;

import com.alvavia.unifi.presenter.utility.DeviceGroup;

public interface IGroupSelectorPresenter extends IBasePresenter {

    class GroupSelector {
        public DeviceGroup mDeviceGroup;
        public boolean mSelected;

        /**
         * Keeps the given DeviceGroup reference as is, without copying it.
         */
        public GroupSelector(DeviceGroup deviceGroup, boolean selected) {
            mDeviceGroup = deviceGroup;
            mSelected = selected;
        }

    }

    class GroupSelectorData {

        public boolean mImported;

        public GroupSelectorData() {
            mImported = false;
        }

        public GroupSelectorData(GroupSelectorData groupSelectorData) {
            mImported = groupSelectorData.mImported;
        }
    }

    /**
     * Beside actionType, an Action carries the GroupSelector it concerns and a save flag.
     */
    class Action {
        public enum ActionType {
            ImportGroup,
            ChangeGroup
        }
        public ActionType actionType;
        public GroupSelector groupSelector;
        public boolean save;
    }

    GroupSelectorData getData();
    void setAdapter(ListView listView);
    void setAction(Action action);
}
