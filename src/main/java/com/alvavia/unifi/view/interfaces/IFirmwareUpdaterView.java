/*
 * Combines IBaseView and IGenericAdapterView, adding a status refresh and a callback that receives
 * an IFirmwareUpdaterPresenter.Update.
 */
package com.alvavia.unifi.view.interfaces;

import com.alvavia.unifi.presenter.interfaces.IFirmwareUpdaterPresenter;

public interface IFirmwareUpdaterView extends IBaseView, IGenericAdapterView {

    void updateStatus();

    void adapterReady(IFirmwareUpdaterPresenter.Update update);
}
