/*
 * Marker for Controller-backed devices and groups, adding nothing to IRestfulObject.
 */
package com.alvavia.unifi.presenter.device;

import com.alvavia.unifi.presenter.connection.RestfulConnection;

public interface ControllerObject extends RestfulConnection.IRestfulObject {
}
