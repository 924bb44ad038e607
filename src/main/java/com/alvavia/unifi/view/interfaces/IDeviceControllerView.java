/*
 * Stands apart from IBaseView yet declares the same getVisibility. It adds updateStatus and a
 * setter for a nested callback that later receives an IDeviceControllerPresenter.
 */
package com.alvavia.unifi.view.interfaces;

import com.alvavia.unifi.presenter.interfaces.IDeviceControllerPresenter;

public interface IDeviceControllerView {

    /**
     * Callback type that is registered through setIDeviceControllerViewUser.
     */
    interface IDeviceControllerViewUser {

        void onIDeviceControllerPresenterCreated(IDeviceControllerPresenter presenter);

    }

    void setIDeviceControllerViewUser(IDeviceControllerViewUser user);

    boolean getVisibility();

    void updateStatus();

}
