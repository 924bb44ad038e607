/*
 * Contract for device clicks, login outcome, status refresh, new-version and device-count
 * notifications, plus a query for the visible fragment.
 */
package com.alvavia.unifi.view.interfaces;

import com.alvavia.unifi.presenter.utility.BleDevice;

public interface IDevicesView extends IBaseView {

    /**
     * Four distinct, consecutive index constants, 0 through 3.
     */
    int ALL_INDEX = 0;
    int NEARBY_INDEX = 1;
    int SCANNED_INDEX = 2;
    int CONTROLLER_INDEX = 3;

    void clickItem(BleDevice bleDevice);

    int getVisibleFragment();

    void logInSuccess();

    void logInFailed();

    void updateStatus();

    void onNewVersionAvailable();

    void updateDevicesCount();

}
