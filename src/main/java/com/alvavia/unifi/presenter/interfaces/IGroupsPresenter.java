/*
 * Contract for a groups list screen: the view binds an adapter and ListView, reads the current
 * site from GroupsData and sends Action requests. It can also ask the presenter to reload, clear
 * or refresh its devices. Each list entry is a GroupInfo that wraps an IGroup.
 */
package com.alvavia.unifi.presenter.interfaces;

import android.widget.ListView;

import com.alvavia.unifi.presenter.group.IGroup;
import com.alvavia.unifi.presenter.utility.LocateController;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

public interface IGroupsPresenter extends IBasePresenter {

    class GroupInfo {
        public IGroup mIGroup;
        public boolean mSeparator = false;
        /**
         * Initialized per instance, so every GroupInfo gets its own LocateController.
         */
        public LocateController mLocateController = new LocateController();
        public GroupInfo(IGroup iGroup) {
            mIGroup = iGroup;
        }
    }

    class GroupsData {
        public String mSite;

        public GroupsData() {}

        public GroupsData(final GroupsData data) {
            mSite = data.mSite;
        }
    }

    class Action {

        public enum ActionType {
            Power,
            Locate,
            SaveState
        }

        /**
         * power is the value to apply, and groupInfo identifies the entry the action targets.
         */
        public boolean power;
        public GroupInfo groupInfo;
        public ActionType actionType;
    }

    void setAdapter(final IGenericAdapterView iGenericAdapterView, final ListView listView);
    GroupsData getGroupsData();
    void setAction(final Action action);
    void reloadDevices();
    void clearDevices();
    void refresh();

}
