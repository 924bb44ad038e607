/*
 * Setup presenter that collects a controller name, local login details and SSO credentials. The
 * view sets each value through its own Action type, triggers an SSO login or its two-factor step
 * with a token, toggles the SSO flags, and reads everything back as a CloudKeySetupData snapshot.
 * A ListView adapter shows CloudKeyBleUtility.DeviceInfo entries wrapped in DeviceSelector, and
 * getSelectedDevices reports the chosen ones as a list of strings.
 */
package com.alvavia.unifi.presenter.interfaces;

import android.graphics.Bitmap;
import android.widget.ListView;

import com.alvavia.unifi.presenter.utility.Account;
import com.alvavia.unifi.presenter.utility.CloudKeyBleUtility;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

import java.util.List;

public interface ICloudKeySetupPresenter extends IBasePresenter {
    class CloudKeySetupData {
        public String mName;
        public String mIp;
        public String mMac;
        public String mControllerName;
        public String mSsoMail;
        public String mSsoPassword;
        public String mLocalName;
        public String mLocalPassword;
        public String mMail;
        public Account mAccount;
        public String mSsoUsername;
        public boolean mSsoEnabled;
        public boolean mUseSsoAccount;
        public Bitmap mPictureBitmap;

        public CloudKeySetupData() {
        }

        /**
         * Copies every field by assignment; mAccount and mPictureBitmap end up as the same objects
         * the source refers to, not new copies.
         */
        public CloudKeySetupData(CloudKeySetupData setupData) {
            this.mName = setupData.mName;
            this.mIp = setupData.mIp;
            this.mMac = setupData.mMac;
            this.mControllerName = setupData.mControllerName;
            this.mSsoMail = setupData.mSsoMail;
            this.mSsoPassword = setupData.mSsoPassword;
            this.mLocalName = setupData.mLocalName;
            this.mLocalPassword = setupData.mLocalPassword;
            this.mMail = setupData.mMail;
            this.mAccount = setupData.mAccount;
            this.mSsoUsername = setupData.mSsoUsername;
            this.mSsoEnabled = setupData.mSsoEnabled;
            this.mUseSsoAccount = setupData.mUseSsoAccount;
            this.mPictureBitmap = setupData.mPictureBitmap;
        }
    }

    class Action {
        public enum ActionType {
            Disconnect,
            SetControllerName,
            SetSsoMail,
            SetSsoPassword,
            SetLocalName,
            SetLocalPassword,
            SetLocalMail,
            SSOLogin, SSOLoginTwoFA, SSOEnabled, UseSSOAccount
        }

        public ActionType mActionType;
        public String mControllerName;
        public String mSsoMail;
        public String mSsoPassword;
        public String mLocalName;
        public String mLocalPassword;
        public String mMail;
        public boolean mSSOEnabled;
        public boolean mUseSSOAccount;

        public String mToken;
    }

    /**
     * Wraps one CloudKeyBleUtility.DeviceInfo together with its selection state, for use in the
     * adapter list.
     */
    class DeviceSelector {
        public CloudKeyBleUtility.DeviceInfo mDevice;
        public boolean mSelected;
    }

    CloudKeySetupData getData();

    /**
     * Returns the selection as plain strings rather than as DeviceSelector objects.
     */
    List<String> getSelectedDevices();

    void setAdapter(IGenericAdapterView genericAdapterView, ListView listView);

    void setAction(Action action);
}
