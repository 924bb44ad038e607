/*
 * Combines the visibility and adapter contracts with a click callback for GroupsQuickSetup items.
 */
package com.alvavia.unifi.view.interfaces;

import com.alvavia.unifi.presenter.interfaces.IGroupsQuickSetupPresenter;

public interface IGroupsQuickSetupView extends IBaseView, IGenericAdapterView {

    void clickItem(IGroupsQuickSetupPresenter.GroupsQuickSetup item);
}
