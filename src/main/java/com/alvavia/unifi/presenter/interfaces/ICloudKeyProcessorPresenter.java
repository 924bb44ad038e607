/*
 * Presenter behind a processor view that moves through modes. getData returns the current mode.
 * setAction covers retrying, disconnecting, setting the setup flag or the mode, and passing a
 * username and password or a two-factor token.
 */
package com.alvavia.unifi.presenter.interfaces;

import com.alvavia.unifi.view.interfaces.ICloudKeyProcessorView;

public interface ICloudKeyProcessorPresenter extends IBasePresenter {
    class CloudKeyProcessorData {
        public ICloudKeyProcessorView.ProcessorMode mProcessorMode;

        /**
         * A fresh snapshot starts in Connecting mode, not in a null mode.
         */
        public CloudKeyProcessorData() {
            mProcessorMode = ICloudKeyProcessorView.ProcessorMode.Connecting;
        }

        public CloudKeyProcessorData(CloudKeyProcessorData processorData) {
            mProcessorMode = processorData.mProcessorMode;
        }
    }

    class Action {
        public enum ActionType {
            Retry,
            Disconnect,
            SetSetupProcess,
            SetProcessorMode,
            SetLoginInfo, SetTwoFAToken
        }

        public ActionType mActionType;
        public ICloudKeyProcessorView.ProcessorMode mProcessorMode;
        public boolean mSetupProcess;

        public String mUsername;
        public String mPassword;
        public String mTwoFAToken;
    }

    CloudKeyProcessorData getData();

    void setAction(Action action);
}
