/*
 * Contract with one Action type, DonNotShow, and its own DO_NOT_SHOW constant, whose value differs
 * from the generator's.
 */
package com.alvavia.unifi.presenter.interfaces;

public interface IQRCodeLogInstallerPresenter extends IBasePresenter {

    String DO_NOT_SHOW = "QR_CODE_LOG_INSTALLER_DO_NOT_SHOW";

    class Action {
        public enum ActionType {
            DonNotShow
        }
        public ActionType actionType;
    }
    void setAction(final Action action);
}
