/*
 * Cloud-type controller with no behaviour of its own: construction passes straight through to
 * Controller, so all state and logic come from the superclass.
 */
package com.alvavia.unifi.presenter.controller;

import android.content.Context;
import android.os.Handler;

import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.ControllerManager;
import com.alvavia.unifi.presenter.service.DeviceManager;
import com.alvavia.unifi.presenter.service.IMainService;

public class CloudController extends Controller {

    /**
     * Forwards all thirteen arguments to the superclass constructor unchanged and in the same
     * order; a new parameter here must also be added to the super call.
     */
    public CloudController(String shortName, String name, String version, String host, String controllerKey, String webRootPath, Context context, Handler backgroundHandler, Handler mainThreadHandler, ConnectionManager connectionManager, DeviceManager deviceManager, ControllerManager controllerManager, IMainService mainService) {
        super(shortName, name, version, host, controllerKey, webRootPath, context, backgroundHandler, mainThreadHandler, connectionManager, deviceManager, controllerManager, mainService);
    }
}
