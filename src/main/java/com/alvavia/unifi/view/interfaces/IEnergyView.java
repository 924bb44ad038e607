/*
 * Contract whose single callback receives a clicked Device.
 */
package com.alvavia.unifi.view.interfaces;

import com.alvavia.unifi.presenter.utility.Device;

public interface IEnergyView extends IBaseView {

    void clickItem(Device device);
}
