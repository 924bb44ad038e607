package com.alvavia.unifi.model.interfaces;

import com.alvavia.unifi.model.listener.IControllerModelListener;
import com.alvavia.unifi.presenter.controller.Controller;

/**
 * Controller persistence contract. getControllerList returns nothing. The list arrives later
 * through IControllerModelListener.onModelControllerGotten, so callers register a listener before
 * asking.
 */
public interface IControllerModel {

	/**
	 * Add a controller into database
	 * @param controller
	 */
	void addController(Controller controller);

	/**
	 * Remove a controller from database
	 * @param controller
	 */
	void removeController(Controller controller);

	/**
	 * Update a controller in database
	 * @param controller
	 */
	void updateController(Controller controller);

	/**
	 * Get controller list
	 */
	void getControllerList();

	/**
	 * Set current controller id
	 * @param id
	 */
	void setCurrentControllerId(String id);

	/**
	 * Get current controller id
	 * @return
	 */
	String getCurrentControllerId();

	/**
	 * Add a controller list observer
	 * @param listener
	 */
	void addControllerModelListener(IControllerModelListener listener);

	/**
	 * Remove a controller list observer
	 * @param listener
	 */
	void removeControllerModelListener(IControllerModelListener listener);
}
