/*
 * Contract whose refresh takes one of five ViewType values, a disassociation flag and an
 * IBleCommand.CommandError. It also has pass-code, advance and destroy calls.
 */
package com.alvavia.unifi.view.interfaces;

import com.alvavia.unifi.presenter.command.IBleCommand;

public interface IPassCodeSetterView extends IBaseView {

    enum ViewType {
        Connecting, Checking, PassCode, Verifying, Message
    }

    void setPassCode(String passCode);

    void goNext();

    void updateStatus(ViewType viewType, boolean isDisassociating, IBleCommand.CommandError error);

    void destroy();
}
