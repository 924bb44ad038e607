/*
 * Contract for a status refresh, advancing to the next step and reporting a login failure.
 */
package com.alvavia.unifi.view.interfaces;

public interface ILogInView extends IBaseView {

    void updateStatus();

    void goNext();

    void logInFailed();
}
