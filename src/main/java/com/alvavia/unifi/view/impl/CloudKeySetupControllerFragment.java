/*
 * Builds the page that takes the new controller's name. It fills the field from the presenter's
 * data and sends each edit to the presenter as a SetControllerName action through bindEditText.
 * updateStatus does nothing, since the page never rewrites the field after creating it.
 */
package com.alvavia.unifi.view.impl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.interfaces.ICloudKeySetupPresenter;

/** The first page of the Cloud Key setup: the name of the new controller. **/
public class CloudKeySetupControllerFragment extends CloudKeySetupFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_key_setup_controller, container, false);
        EditText name = (EditText) view.findViewById(R.id.nameEditText);
        if (mICloudKeySetupPresenter != null) {
            // The hint comes from the data's mName and shows only while the field is empty; the
            // text itself starts from mControllerName.
            name.setHint(mICloudKeySetupPresenter.getData().mName);
            bindEditText(name, mICloudKeySetupPresenter.getData().mControllerName,
                    ICloudKeySetupPresenter.Action.ActionType.SetControllerName);
        }
        return view;
    }

    @Override
    public void updateStatus() {
    }
}
