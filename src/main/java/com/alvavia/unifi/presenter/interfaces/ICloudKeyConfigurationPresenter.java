/*
 * Presenter that fills a ListView through an adapter view and receives actions that carry a
 * CloudKeyInfo. DeviceSelector pairs a device string with whether it is selected.
 */
package com.alvavia.unifi.presenter.interfaces;

import android.widget.ListView;

import com.alvavia.unifi.view.interfaces.IGenericAdapterView;
import com.alvavia.unifi.view.utility.CloudKeyInfo;

public interface ICloudKeyConfigurationPresenter extends IBasePresenter {
    class Action {
        public enum ActionType {

        }

        public ActionType mActionType;
        public CloudKeyInfo mCloudKeyInfo;

    }

    class DeviceSelector {
        public String mDevice;
        public boolean mSelected;
    }

    void setAdapter(IGenericAdapterView genericAdapterView, ListView listView);

    void setAction(Action action);
}
