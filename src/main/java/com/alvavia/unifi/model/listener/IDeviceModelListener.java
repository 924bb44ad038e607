package com.alvavia.unifi.model.listener;

import com.alvavia.unifi.model.utility.ModelDevice;
import com.alvavia.unifi.model.utility.ModelGroup;

import java.util.List;

/**
 * Model device listener
 */
public interface IDeviceModelListener {

	/**
	 * Called when the data are prepared.
	 */
	void onDataPrepared();

	/**
	 * Return a model device list
	 * @param modelDeviceList
	 */
	void onModelDeviceGotten(List<ModelDevice> modelDeviceList);

	/**
	 * Return a model group list
	 * @param modelGroupList
	 */
	void onModelGroupGotten(List<ModelGroup> modelGroupList);
}
