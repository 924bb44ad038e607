/*
 * Contract for GroupInfo clicks plus separate success and failure login callbacks.
 */
package com.alvavia.unifi.view.interfaces;

import com.alvavia.unifi.presenter.interfaces.IGroupsPresenter;

public interface IGroupsView extends IBaseView {
    void clickItem(IGroupsPresenter.GroupInfo groupInfo);
    void logInSuccess();
    void logInFailed();
}
