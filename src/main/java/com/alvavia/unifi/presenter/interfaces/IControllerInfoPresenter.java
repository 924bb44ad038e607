/*
 * Has one query, isControllerLogIn, which takes a host and a token and returns a boolean.
 */
package com.alvavia.unifi.presenter.interfaces;

public interface IControllerInfoPresenter extends IBasePresenter {
    boolean isControllerLogIn(String host, String token);
}
