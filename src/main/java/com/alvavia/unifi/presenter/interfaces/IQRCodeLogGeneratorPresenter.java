/*
 * Contract with one Action type, DonNotShow, and a DO_NOT_SHOW string constant that is implicitly
 * public static final.
 */
package com.alvavia.unifi.presenter.interfaces;

public interface IQRCodeLogGeneratorPresenter extends IBasePresenter {

    String DO_NOT_SHOW = "QR_CODE_GENERATOR_DO_NOT_SHOW";

    class Action {
        public enum ActionType {
            DonNotShow
        }
        public ActionType actionType;
    }
    void setAction(final Action action);
}
