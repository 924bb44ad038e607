package com.alvavia.unifi.model.interfaces;

import com.alvavia.unifi.presenter.connection.ConnectionPoint;

/**
 * Holds one ConnectionPoint, read and replaced as a whole.
 */
public interface IConfigurationModel {

	/**
	 * Get the connection point
	 * @return
	 */
	ConnectionPoint getConnectionPoint();

	/**
	 * Set the connection point
	 * @param connectionPoint
	 */
	void setConnectionPoint(ConnectionPoint connectionPoint);

}
