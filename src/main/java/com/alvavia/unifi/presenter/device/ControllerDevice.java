/*
 * Contract for a device that mirrors a SerializableControllerDevice record and sends its commands
 * through a Controller, on top of the device getters declared below.
 */
package com.alvavia.unifi.presenter.device;

import com.alvavia.unifi.presenter.controller.Controller;
import com.alvavia.unifi.presenter.controller.SerializableControllerDevice;

public interface ControllerDevice extends ControllerObject {
    void setController(Controller controller);
    void setSerializableControllerDevice(SerializableControllerDevice serializableControllerDevice);
    SerializableControllerDevice getSerializableControllerDevice();
    void setState(String state);
    String getState();

    // Extends from Device Class
    String getName();
    int getDim();
    /**
     * In the implementations shown this sets only the local name and sends nothing to the
     * Controller.
     */
    void setShowingNameSync(String name);
    void setConnected(boolean connected);
    void adopt();
    boolean isAdopted();

    String getShowingName();
}
