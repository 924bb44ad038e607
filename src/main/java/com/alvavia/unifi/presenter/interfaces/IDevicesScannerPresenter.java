/*
 * Presenter that lists devices in a ListView, can refresh them, and handles one action, BleLocate,
 * which carries a BleInfo.
 */
package com.alvavia.unifi.presenter.interfaces;

import android.widget.ListView;

import com.alvavia.unifi.presenter.utility.BleInfo;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

public interface IDevicesScannerPresenter extends IBasePresenter {
    class Action {
        public enum ActionType {
            BleLocate
        }

        public ActionType actionType;
        public BleInfo bleInfo;
    }

    void setAction(Action action);

    void setAdapter(IGenericAdapterView genericAdapterView, ListView listView);

    void refreshDevices();
}
