/*
 * Defines a Stage enum, a Status enum and the callbacks through which a setup view is refreshed,
 * told of each Status change and torn down. It also exposes an int constant alongside them.
 */
package com.alvavia.unifi.view.interfaces;

public interface ICloudKeySetupView extends IBaseView {

    int ADDITIONAL_STAGE_COUNT = 2;

    /**
     * Stage values run 0 to 8 in order, except Next, which reuses 0 like None. So value() cannot
     * tell None from Next, while ordinal() gives 0 and 9.
     */
    enum Stage {
        None(0),
        Controller(1),
        Local(2),
        Devices(3),
        SsoLogin(4),
        SsoLoginProgressing(5),
        SsoLoginTwoFA(6),
        SsoLoginFail(7),
        SsoAccount(8),
        Next(0);

        private int value;

        Stage(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }

    }

    /**
     * Status values equal their ordinals, 0 to 4.
     */
    enum Status {
        SSOLoginSuccess(0),
        SSOLoginTwoFARequired(1),
        SSOLoginFailed(2),
        SSOLoginTwoFAInputed(3),
        PictureGotten(4);

        private int value;

        Status(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }

    }

    void updateStatus();

    void onStatusChange(Status status);

    void destroy();
}
