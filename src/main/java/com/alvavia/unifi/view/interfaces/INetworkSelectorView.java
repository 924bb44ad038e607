/*
 * Contract receiving an INetworkSelectorPresenter.Info, a click whose model arrives as a plain
 * Object, and a destroy call.
 */
package com.alvavia.unifi.view.interfaces;

import com.alvavia.unifi.presenter.interfaces.INetworkSelectorPresenter;

public interface INetworkSelectorView extends IBaseView {

    void onInfoReceived(INetworkSelectorPresenter.Info info);

    void clickItem(final Object model);

    void destroy();
}
