/*
 * Contract for setting a pass code: each Action carries a type and a pass code, and
 * disconnectBleDevice drops the BLE link.
 */
package com.alvavia.unifi.presenter.interfaces;

public interface IPassCodeSetterPresenter extends IBasePresenter {

    class Action {
        public enum ActionType {
            SetPassCode,
            Disconnect,
            Retry
        }
        public ActionType mActionType;
        public String mPassCode;
    }

    void setAction(final Action action);
    void disconnectBleDevice();
}
