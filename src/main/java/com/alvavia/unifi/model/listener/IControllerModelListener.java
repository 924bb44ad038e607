package com.alvavia.unifi.model.listener;

import com.alvavia.unifi.model.utility.ModelController;

import java.util.List;

/**
 * Model controller listener
 * Once the data is prepared, model will inform them.
 */
public interface IControllerModelListener {

	/**
	 * Return a model controller list
	 * @param modelControllerList
	 */
	void onModelControllerGotten(List<ModelController> modelControllerList);
}
