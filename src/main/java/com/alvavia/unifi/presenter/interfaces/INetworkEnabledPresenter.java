/*
 * Adds no members to IBasePresenter; it only gives this presenter its own type.
 */
package com.alvavia.unifi.presenter.interfaces;

public interface INetworkEnabledPresenter extends IBasePresenter {
}
