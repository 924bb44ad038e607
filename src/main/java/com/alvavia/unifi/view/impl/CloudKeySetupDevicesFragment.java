/*
 * Builds the page that lists devices, each with a check box. The presenter fills the list and
 * calls back into getView for every row. A tick is written straight onto that row's DeviceSelector
 * and is not sent as an action. updateStatus does nothing, since the rows hold their own state.
 */
package com.alvavia.unifi.view.impl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.interfaces.ICloudKeySetupPresenter;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

/** The page of the Cloud Key setup that chooses the lights the new controller adopts. **/
public class CloudKeySetupDevicesFragment extends CloudKeySetupFragment implements IGenericAdapterView {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_key_setup_devices, container, false);
        if (mICloudKeySetupPresenter != null) {
            // The presenter gets this page as the row builder for the list; without a presenter
            // the list gets no adapter.
            mICloudKeySetupPresenter.setAdapter(this, (ListView) view.findViewById(R.id.listView));
        }
        return view;
    }

    @Override
    public void updateStatus() {
    }

    @Override
    public View getView(ViewGroup parent, View convertView, Object adapterObject) {
        final ICloudKeySetupPresenter.DeviceSelector deviceSelector = (ICloudKeySetupPresenter.DeviceSelector) adapterObject;
        // A new row is inflated on every call and convertView is ignored, so each row's listener
        // belongs only to that row's selector.
        CheckBox checkBox = (CheckBox) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_cloud_key_setup_device, parent, false);
        checkBox.setText(deviceSelector.mDevice.deviceId);
        checkBox.setChecked(deviceSelector.mSelected);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                deviceSelector.mSelected = isChecked;
            }
        });
        return checkBox;
    }
}
