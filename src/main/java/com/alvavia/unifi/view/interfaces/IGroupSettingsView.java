/*
 * Contract adding updateStatus to the visibility query from IBaseView.
 */
package com.alvavia.unifi.view.interfaces;

public interface IGroupSettingsView extends IBaseView {

    void updateStatus();
}
