package com.alvavia.unifi.presenter.adapter;

import com.alvavia.unifi.presenter.impl.FirmwareUpdaterPresenter;
import com.alvavia.unifi.presenter.interfaces.IFirmwareUpdaterPresenter;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

import java.util.List;

/**
 * @description GenericAdapter for one list of the firmware updater: tells the presenter which list is filled once its
 * data is set, so that the view can lay that list out.
 */

public class FirmwareUpdateAdapter extends GenericAdapter {
    private FirmwareUpdaterPresenter mFirmwareUpdaterPresenter;

    public FirmwareUpdateAdapter(IGenericAdapterView genericAdapterView, FirmwareUpdaterPresenter firmwareUpdaterPresenter) {
        super(genericAdapterView);
        mFirmwareUpdaterPresenter = firmwareUpdaterPresenter;
    }

    public void notifyDataSetChanged(List<?> list, IFirmwareUpdaterPresenter.Update update) {
        notifyDataSetChanged(list);
        if (mFirmwareUpdaterPresenter != null) {
            mFirmwareUpdaterPresenter.adapterReady(update);
        }
    }
}
