/*
 * Contract whose single callback receives a clicked DeviceGroup.
 */
package com.alvavia.unifi.view.interfaces;

import com.alvavia.unifi.presenter.utility.DeviceGroup;

public interface IEnergyGroupView extends IBaseView {

    void clickItem(DeviceGroup deviceGroup);
}
