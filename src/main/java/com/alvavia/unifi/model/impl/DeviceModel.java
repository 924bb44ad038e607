/*
 * Gives access to devices and device groups by sending every call to the DatabaseStorage instance
 * from DatabaseStorage.getInstance. Both kinds of record go through that same storage. The list
 * methods return no value, and listeners are registered on the storage through
 * addDeviceModelListener and removeDeviceModelListener. Group operations have no listener methods
 * of their own in this class.
 */
package com.alvavia.unifi.model.impl;

import android.content.Context;

import com.alvavia.unifi.model.interfaces.IDeviceModel;
import com.alvavia.unifi.model.listener.IDeviceModelListener;
import com.alvavia.unifi.model.storage.DatabaseStorage;
import com.alvavia.unifi.presenter.service.IMainService;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.DeviceGroup;

public class DeviceModel implements IDeviceModel {
    private Context mContext;
    private DatabaseStorage mDatabaseStorage;

    private boolean mIsDevicesRead = false;

    public DeviceModel(Context context, IMainService mainService) {
        mContext = context;
        // The storage is fetched through getInstance with the context and service, so this model
        // uses the storage object that getInstance returns for them.
        mDatabaseStorage = DatabaseStorage.getInstance(mContext, mainService);
    }

    @Override
    public void addDevice(Device device) {
        mDatabaseStorage.addDevice(device);
    }

    @Override
    public void removeDevice(Device device) {
        mDatabaseStorage.removeDevice(device);
    }

    @Override
    public void updateDevice(Device device) {
        mDatabaseStorage.updateDevice(device);
    }

    @Override
    public void getDeviceList() {
        mDatabaseStorage.getDeviceList();
    }

    @Override
    public void addDeviceModelListener(IDeviceModelListener listener) {
        mDatabaseStorage.addDeviceModelListener(listener);
    }

    @Override
    public void removeDeviceModelListener(IDeviceModelListener listener) {
        mDatabaseStorage.removeDeviceModelListener(listener);
    }

    @Override
    public void addGroup(DeviceGroup group) {
        mDatabaseStorage.addGroup(group);
    }

    @Override
    public void removeGroup(DeviceGroup group) {
        mDatabaseStorage.removeGroup(group);
    }

    @Override
    public void updateGroup(DeviceGroup group) {
        mDatabaseStorage.updateGroup(group);
    }

    @Override
    public void getGroupList() {
        // Like getDeviceList, this returns no value.
        mDatabaseStorage.getGroupList();
    }
}
