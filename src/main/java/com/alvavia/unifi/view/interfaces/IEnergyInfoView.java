/*
 * Contract adding updateStatus to the visibility query from IBaseView.
 */
package com.alvavia.unifi.view.interfaces;

public interface IEnergyInfoView extends IBaseView {

    void updateStatus();
}
