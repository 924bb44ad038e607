package com.alvavia.unifi.model.interfaces;

import com.alvavia.unifi.model.listener.IDeviceModelListener;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.DeviceGroup;

/**
 * Device and device group persistence. Both list getters return void. Results arrive through
 * IDeviceModelListener, whose device and group callbacks are separate, so groups and devices reach
 * a listener independently.
 */
public interface IDeviceModel {

	/**
	 * Add a device group into database
	 * @param group
	 */
	void addGroup(DeviceGroup group);

	/**
	 * Remove a device group from database
	 * @param group
	 */
	void removeGroup(DeviceGroup group);

	/**
	 * Update a device group
	 * @param group
	 */
	void updateGroup(DeviceGroup group);

	/**
	 * Get device group list
	 */
	void getGroupList();

	/**
	 * Add a device into database
	 * @param device
	 */
	void addDevice(Device device);

	/**
	 * Remove a device from database
	 * @param device
	 */
	void removeDevice(Device device);

	/**
	 * Update a device
	 * @param device
	 */
	void updateDevice(Device device);

	/**
	 * Get device list
	 */
	void getDeviceList();

	/**
	 * Add a device observer
	 * @param listener
	 */
	void addDeviceModelListener(IDeviceModelListener listener);

	/**
	 * Remove a device observer
	 * @param listener
	 */
	void removeDeviceModelListener(IDeviceModelListener listener);
}
