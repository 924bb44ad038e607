/*
 * Presenter contract that passes completeConfiguration two flags, one for Wi-Fi and one for BLE
 * configuration.
 */
package com.alvavia.unifi.presenter.interfaces;

public interface INetworkConfigurationPresenter extends IBasePresenter {

    void completeConfiguration(boolean wifiConfigured, boolean bleConfigured);
}
