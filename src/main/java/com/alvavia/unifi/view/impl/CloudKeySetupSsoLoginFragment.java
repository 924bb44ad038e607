/*
 * Builds the page that takes the Ubiquiti account's mail and password. It fills both fields from
 * the presenter's data and sends each edit as a SetSsoMail or SetSsoPassword action through
 * bindEditText. updateStatus does nothing, since the page never rewrites the fields after creating
 * them.
 */
package com.alvavia.unifi.view.impl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.interfaces.ICloudKeySetupPresenter;

/** The page of the Cloud Key setup that signs in to a Ubiquiti account. **/
public class CloudKeySetupSsoLoginFragment extends CloudKeySetupFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_key_setup_sso_login, container, false);
        // Without a presenter the fields start empty and edits go nowhere, because setAction also
        // skips a null presenter.
        if (mICloudKeySetupPresenter != null) {
            ICloudKeySetupPresenter.CloudKeySetupData data = mICloudKeySetupPresenter.getData();
            bindEditText((EditText) view.findViewById(R.id.mailEditText), data.mSsoMail,
                    ICloudKeySetupPresenter.Action.ActionType.SetSsoMail);
            bindEditText((EditText) view.findViewById(R.id.passwordEditText), data.mSsoPassword,
                    ICloudKeySetupPresenter.Action.ActionType.SetSsoPassword);
        }
        return view;
    }

    @Override
    public void updateStatus() {
    }
}
