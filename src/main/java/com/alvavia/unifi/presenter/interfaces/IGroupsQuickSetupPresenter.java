/*
 * Contract for quick group setup: the view binds a ListView through setAdapter and sends Action
 * requests through setAction. Each row is a GroupsQuickSetup entry that combines a row type, a
 * DeviceGroup, a selected flag and a size.
 */
package com.alvavia.unifi.presenter.interfaces;

import android.widget.ListView;

import com.alvavia.unifi.presenter.utility.DeviceGroup;

public interface IGroupsQuickSetupPresenter extends IBasePresenter {

    class GroupsQuickSetup {
        public enum GroupsQuickSetupType {
            None,
            Group
        }
        public GroupsQuickSetupType mGroupsQuickSetupType;
        public DeviceGroup mDeviceGroup;
        public boolean mSelected;
        public int mSize;

        /**
         * Stores every argument as given; the DeviceGroup reference is kept, not copied.
         */
        public GroupsQuickSetup(GroupsQuickSetupType groupsQuickSetupType, DeviceGroup deviceGroup, boolean selected, int size) {
            mGroupsQuickSetupType = groupsQuickSetupType;
            mDeviceGroup = deviceGroup;
            mSelected = selected;
            mSize = size;
        }
    }

    /**
     * Beside mActionType, an action carries the target GroupsQuickSetup row and a name.
     */
    class Action {
        public enum ActionType {
            SetGroup,
            SetName,
        }
        public ActionType mActionType;
        public GroupsQuickSetup mGroupsQuickSetup;
        public String mName;
    }

    void setAdapter(final ListView listView);
    void setAction(final Action action);
}
