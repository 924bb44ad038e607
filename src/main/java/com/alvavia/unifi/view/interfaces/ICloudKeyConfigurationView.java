/*
 * Contract adding updateStatus on top of the visibility query from IBaseView.
 */
package com.alvavia.unifi.view.interfaces;

public interface ICloudKeyConfigurationView extends IBaseView {

    void updateStatus();
}
