/*
 * Contract whose presenter accepts Action requests of two kinds, CreateName and Exit, through
 * setAction.
 */
package com.alvavia.unifi.presenter.interfaces;

public interface IQRCodePurposeDescriptorPresenter extends IBasePresenter {

    class Action {
        public enum ActionType {
            CreateName,
            Exit
        }
        public ActionType actionType;
    }
    void setAction(final Action action);
}
