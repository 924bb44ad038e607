/*
 * Builds the page for the controller's local account and keeps its visibility in step with the
 * presenter's data. onCreateView fills the three fields and the check box from the data and binds
 * each of them to its action. updateStatus then shows or hides the check box and the fields.
 * updateStatus can be called before the views exist, and it returns early in that case.
 */
package com.alvavia.unifi.view.impl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.interfaces.ICloudKeySetupPresenter;

/**
 * The page of the Cloud Key setup for the controller's local account: its name, password and mail, or the signed-in
 * Ubiquiti account's.
 */
public class CloudKeySetupLocalFragment extends CloudKeySetupFragment {
    /**
     * Both stay null until onCreateView runs; updateStatus checks mUseSsoAccount to tell whether
     * the views exist yet.
     */
    private CheckBox mUseSsoAccount;
    private View mFields;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_key_setup_local, container, false);
        mUseSsoAccount = (CheckBox) view.findViewById(R.id.useSsoAccountCheckBox);
        mFields = view.findViewById(R.id.fieldsLinearLayout);
        if (mICloudKeySetupPresenter != null) {
            ICloudKeySetupPresenter.CloudKeySetupData data = mICloudKeySetupPresenter.getData();
            // The saved choice is set before the listener is attached at the end of this method,
            // so restoring it sends no action back to the presenter.
            mUseSsoAccount.setChecked(data.mUseSsoAccount);
            bindEditText((EditText) view.findViewById(R.id.nameEditText), data.mLocalName,
                    ICloudKeySetupPresenter.Action.ActionType.SetLocalName);
            bindEditText((EditText) view.findViewById(R.id.passwordEditText), data.mLocalPassword,
                    ICloudKeySetupPresenter.Action.ActionType.SetLocalPassword);
            bindEditText((EditText) view.findViewById(R.id.mailEditText), data.mMail,
                    ICloudKeySetupPresenter.Action.ActionType.SetLocalMail);
        }
        mUseSsoAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ICloudKeySetupPresenter.Action action = new ICloudKeySetupPresenter.Action();
                action.mActionType = ICloudKeySetupPresenter.Action.ActionType.UseSSOAccount;
                action.mUseSSOAccount = isChecked;
                setAction(action);
            }
        });
        // Called once here so the page opens with the right visibility, because a request made
        // before the views existed was skipped.
        updateStatus();
        return view;
    }

    @Override
    public void updateStatus() {
        if (mICloudKeySetupPresenter == null || mUseSsoAccount == null) {
            return;
        }
        ICloudKeySetupPresenter.CloudKeySetupData data = mICloudKeySetupPresenter.getData();
        // the Ubiquiti account can be the local one only once signed in
        mUseSsoAccount.setVisibility(data.mAccount != null && data.mAccount.isLogin() ? View.VISIBLE : View.GONE);
        // This reads the data's flag, not the check box, so a tick hides the fields only once the
        // data holds the new value and updateStatus runs again.
        mFields.setVisibility(data.mUseSsoAccount ? View.GONE : View.VISIBLE);
    }
}
