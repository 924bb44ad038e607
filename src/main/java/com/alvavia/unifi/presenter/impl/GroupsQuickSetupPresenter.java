/*
 * Lets the user pick which device groups contain one device, and creates new groups from the same
 * list. The constructor binds to MainService. When the service connects, setData builds one
 * GroupsQuickSetup row per DeviceGroup and then adds a trailing "add" row, passing the list to the
 * adapter made by setAdapter. Groups that held the device at the first build are stored in
 * mOriginalGroups. onPause compares each group's current selection with that snapshot and adds or
 * removes the device only where the two differ. setAction renames a group row, or uses the "add"
 * row to create a group and rebuild the list.
 */
package com.alvavia.unifi.presenter.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListView;

import com.alvavia.unifi.presenter.adapter.GenericAdapter;
import com.alvavia.unifi.presenter.group.IGroup;
import com.alvavia.unifi.presenter.interfaces.IGroupsQuickSetupPresenter;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.DeviceGroup;
import com.alvavia.unifi.view.interfaces.IGroupsQuickSetupView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupsQuickSetupPresenter implements IGroupsQuickSetupPresenter {
    private IGroupsQuickSetupView mIGroupsQuickSetupView;
    private GenericAdapter mGenericAdapter;
    private Context mContext;

    private MainService mMainService;
    private DeviceManager mDeviceManager;

    /**
     * Holds one row per DeviceGroup, sorted by showing name, followed by one row of type None with
     * a null group that acts as the "add" entry.
     */
    private List<GroupsQuickSetup> mGroupsQuickSetups = new ArrayList<>();
    /**
     * Snapshot of the groups that contained the device when the list was first built; onPause
     * compares the current selections against it.
     */
    private List<DeviceGroup> mOriginalGroups = new ArrayList<>();

    private String mDeviceName;
    private Device mDevice;

    /**
     * The device manager and the device are only available after this callback, so every method
     * that uses them waits for it or returns early.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mMainService = ((MainService.MainBinder) service).getService();
            mDeviceManager = mMainService.getDeviceManager();
            // The device is resolved once here and is what onPause adds to or removes from groups.
            mDevice = mDeviceManager.getDevice(mDeviceName);
            setData();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mMainService = null;
        }
    };

    public GroupsQuickSetupPresenter(IGroupsQuickSetupView IGroupsQuickSetupView, Context context, String deviceName) {
        mIGroupsQuickSetupView = IGroupsQuickSetupView;
        mContext = context;
        mDeviceName = deviceName;

        // Binding is asynchronous, so mDeviceManager and mDevice stay null until
        // onServiceConnected runs.
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void onResume() {

    }

    public void onPause() {
        if (mDeviceManager == null) {
            return;
        }
        // Only groups whose membership changed are written. Example: the device was originally in
        // A, and the user unchecks A and checks B. The device is removed from A and added to B,
        // while groups checked in both states or in neither are left alone.
        for (IGroup group : mDeviceManager.getGroups()) {
            if (group instanceof DeviceGroup) {
                boolean isInOrignalGroups = false;
                for (DeviceGroup deviceGroup : mOriginalGroups) {
                    // Groups are matched by name rather than by object identity.
                    if (group.getName().equals(deviceGroup.getName())) {
                        isInOrignalGroups = true;
                        break;
                    }
                }
                boolean isItSelected = false;
                for (GroupsQuickSetup groupsQuickSetup : mGroupsQuickSetups) {
                    if (groupsQuickSetup.mSelected) {
                        if (group.getName().equals(groupsQuickSetup.mDeviceGroup.getName())) {
                            isItSelected = true;
                            break;
                        }
                    }
                }

                if (isInOrignalGroups && !isItSelected) {
                    group.getDevices().remove(mDevice);
                    // updateGroup receives a fresh copy of the group's device list after the
                    // change.
                    mDeviceManager.updateGroup((DeviceGroup) group, group.getShowingName(), new ArrayList<>(group.getDevices()));
                }

                if (!isInOrignalGroups && isItSelected) {
                    group.getDevices().add(mDevice);
                    mDeviceManager.updateGroup((DeviceGroup) group, group.getShowingName(), new ArrayList<>(group.getDevices()));
                }
            }
        }
    }

    public void onDestroy() {
        mContext.unbindService(mServiceConnection);
    }

    public void setAdapter(ListView listView) {
        if (listView == null) {
            return;
        }
        mGenericAdapter = new GenericAdapter(mIGroupsQuickSetupView);
        listView.setAdapter(mGenericAdapter);
    }

    /**
     * Only SetName is handled. A Group row renames that group; the None row creates a new group
     * with the given name.
     */
    public void setAction(Action action) {
        switch (action.mActionType) {
            case SetName:
                if (action.mGroupsQuickSetup.mGroupsQuickSetupType == GroupsQuickSetup.GroupsQuickSetupType.Group) {
                    if (action.mGroupsQuickSetup.mDeviceGroup != null) {
                        action.mGroupsQuickSetup.mDeviceGroup.setShowingName(action.mName);
                        // The new showing name is saved together with the group's current devices,
                        // then the adapter is refreshed with the same list.
                        mDeviceManager.updateGroup(action.mGroupsQuickSetup.mDeviceGroup, action.mGroupsQuickSetup.mDeviceGroup.getShowingName(), new ArrayList<>(action.mGroupsQuickSetup.mDeviceGroup.getDevices()));
                        if (mGenericAdapter != null) {
                            mGenericAdapter.notifyDataSetChanged(mGroupsQuickSetups);
                        }
                    }
                }

                if (action.mGroupsQuickSetup.mGroupsQuickSetupType == GroupsQuickSetup.GroupsQuickSetupType.None) {
                    // The new group starts with an empty device list, so setData adds it as an
                    // unselected row.
                    mDeviceManager.createGroup(null, action.mName, new ArrayList<String>(), true);
                    this.setData();
                }
                break;
        }
    }

    private void setData() {
        if (mDeviceManager == null) {
            return;
        }
        // On the first build a group is selected when any member's name equals mDeviceName, and
        // that group also goes into the original snapshot.
        if (mGroupsQuickSetups.isEmpty()) {
            for (IGroup deviceGroup : mDeviceManager.getGroups()) {
                if (deviceGroup instanceof DeviceGroup) {
                    boolean selected = false;
                    for (Device device : deviceGroup.getDevices()) {
                        if (device.getName().equals(mDeviceName)) {
                            selected = true;
                            break;
                        }
                    }
                    if (selected) {
                        mOriginalGroups.add((DeviceGroup) deviceGroup);
                    }
                    mGroupsQuickSetups.add(new GroupsQuickSetup(GroupsQuickSetup.GroupsQuickSetupType.Group, (DeviceGroup) deviceGroup, selected, deviceGroup.getDevices().size()));
                }
            }
        } else {
            // Remove old 'add' list item
            mGroupsQuickSetups.remove(mGroupsQuickSetups.size() - 1);
            // On a rebuild, existing rows keep their selection state and only groups whose name is
            // not yet in the list are added, unselected. The trailing "add" row was removed first,
            // so every row checked here has a non-null group.
            for (IGroup deviceGroup : mDeviceManager.getGroups()) {
                if (deviceGroup instanceof DeviceGroup) {
                    boolean isModified = false;
                    for (GroupsQuickSetup groupsQuickSetup : mGroupsQuickSetups) {
                        if (groupsQuickSetup.mDeviceGroup.getName().equals(deviceGroup.getName())) {
                            isModified = true;
                            break;
                        }
                    }

                    if (!isModified) {
                        mGroupsQuickSetups.add(new GroupsQuickSetup(GroupsQuickSetup.GroupsQuickSetupType.Group, (DeviceGroup) deviceGroup, false, deviceGroup.getDevices().size()));
                    }

                }
            }
        }

        // Sorting happens while the "add" row is absent, because its null group would fail in this
        // comparator. The "add" row is then put back at the end.
        Collections.sort(mGroupsQuickSetups, new Comparator<GroupsQuickSetup>() {
            @Override
            public int compare(GroupsQuickSetup lhs, GroupsQuickSetup rhs) {
                return lhs.mDeviceGroup.getShowingName().compareTo(rhs.mDeviceGroup.getShowingName());
            }
        });

        // Add 'add' list item
        mGroupsQuickSetups.add(new GroupsQuickSetup(GroupsQuickSetup.GroupsQuickSetupType.None, null, false, 0));

        mGenericAdapter.notifyDataSetChanged(mGroupsQuickSetups);

    }
}
