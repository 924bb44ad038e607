/*
 * Contract for creating or editing a device group: the view reads GroupEditorData, binds its
 * ListView through setAdapter and sends Action requests through setAction. Each list row is a
 * DeviceSelector pairing a Device with a selected flag and its own LocateController.
 * GroupEditorData records the editor mode, two names, a number and an all-selected flag.
 */
package com.alvavia.unifi.presenter.interfaces;

import android.widget.ListView;

import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.LocateController;

public interface IGroupEditorPresenter extends IBasePresenter {

    /**
     * These are the values GroupEditorData reports in mGroupEditorMode.
     */
    enum GroupEditorMode {
        None,
        New,
        Edit
    }

    class GroupEditorData {
        public String mName;
        public int mNumber;
        public boolean mAllSelected;
        public GroupEditorMode mGroupEditorMode;
        public String mGroupName;
        public GroupEditorData() {}
        /**
         * Copies each field; the mode is an enum constant and the rest are Strings or primitives,
         * so the copy is independent.
         */
        public GroupEditorData(final GroupEditorData groupEditorData) {
            mName = groupEditorData.mName;
            mNumber = groupEditorData.mNumber;
            mAllSelected = groupEditorData.mAllSelected;
            mGroupEditorMode = groupEditorData.mGroupEditorMode;
            mGroupName = groupEditorData.mGroupName;
        }
    }

    class Action {
        public enum ActionType {
            Locate,
            UpdateName,
            SelectDevice,
            SelectAll,
            Save,
            CreateName
        }
        public ActionType actionType;
        public String name;
        /**
         * Carries the DeviceSelector the action refers to, alongside the name payload.
         */
        public DeviceSelector deviceSelector;
    }

    class DeviceSelector {
        public boolean mSelected;
        public Device mDevice;
        public LocateController mLocateController;
        /**
         * Each selector creates its own LocateController, so selectors never share one.
         */
        public DeviceSelector() {
            mLocateController = new LocateController();
        }

    }

    GroupEditorData getGroupEditorData();
    void setAction(final Action action);
    void setAdapter(final ListView listView);
}
