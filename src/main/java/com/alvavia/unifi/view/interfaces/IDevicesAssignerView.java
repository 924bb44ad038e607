/*
 * Combines IBaseView with IGenericAdapterView's getView. It adds progress, finish, item-click and
 * destroy hooks, where clicks carry an IDevicesAssignerPresenter.DevicesAssigner.
 */
package com.alvavia.unifi.view.interfaces;

import com.alvavia.unifi.presenter.interfaces.IDevicesAssignerPresenter;

public interface IDevicesAssignerView extends IBaseView, IGenericAdapterView{

    void doProgressing();

    void setFinish();

    void clickItem(IDevicesAssignerPresenter.DevicesAssigner item);

    void destroy();
}
