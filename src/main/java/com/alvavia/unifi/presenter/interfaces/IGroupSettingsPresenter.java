/*
 * Contract for a group settings screen: the view reads a GroupSettingsData snapshot and issues
 * Action requests through setAction. The snapshot holds the group name, energy text, Wi-Fi text,
 * connection and adoption flags, and a LocateController.
 */
package com.alvavia.unifi.presenter.interfaces;

import com.alvavia.unifi.presenter.utility.LocateController;

public interface IGroupSettingsPresenter extends IBasePresenter {

    class GroupSettingsData {
        public String mName;
        public String mEnergy;
        public String mWifi;
        public boolean mConnected;
        public boolean mAdopted;
        public LocateController mLocateController;

        public GroupSettingsData() {
            // Energy starts as the text "0" rather than null, so a fresh instance always has a
            // non-null energy value.
            mEnergy = "0";
            mLocateController = new LocateController();
        }

        /**
         * Copies all fields, but the LocateController is shared by reference between the copy and
         * the source.
         */
        public GroupSettingsData(GroupSettingsData groupSettingsData) {
            mName = groupSettingsData.mName;
            mEnergy = groupSettingsData.mEnergy;
            mWifi = groupSettingsData.mWifi;
            mConnected = groupSettingsData.mConnected;
            mLocateController = groupSettingsData.mLocateController;
            mAdopted = groupSettingsData.mAdopted;
        }
    }

    class Action {
        public enum ActionType {
            SetName,
            Delete,
            Locate,
            FactoryReset,
            Reboot
        }
        public String name;
        public ActionType actionType;
    }

    GroupSettingsData getGroupSettingsData();
    void setAction(final Action action);

}
