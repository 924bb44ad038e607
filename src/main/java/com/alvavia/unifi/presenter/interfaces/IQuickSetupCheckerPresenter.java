/*
 * Contract for checking quick setup devices: the view binds an adapter to a ListView and sends
 * SelectDevice or Save actions. Each row is a DeviceSelector holding a Device, a selected flag, a
 * HeaderType and a count.
 */
package com.alvavia.unifi.presenter.interfaces;

import android.widget.ListView;

import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

public interface IQuickSetupCheckerPresenter extends IBasePresenter {

    enum HeaderType {
        None,
        Light,
        Dimmer
    }

    /**
     * Defaults are not selected, HeaderType.None and a count of 0.
     */
    class DeviceSelector {
        public boolean mSelected = false;
        public Device mDevice;
        public HeaderType mHeaderType = HeaderType.None;
        public int mCount = 0;
    }

    class QuickSetupCheckerData {

    }

    class Action {
        public enum ActionType {
            SelectDevice,
            Save
        }
        public ActionType mActionType;
        public DeviceSelector mDeviceSelector;
    }
    void setAction(final Action action);
    void setAdapter(final IGenericAdapterView iGenericAdapterView, ListView listView);
}
