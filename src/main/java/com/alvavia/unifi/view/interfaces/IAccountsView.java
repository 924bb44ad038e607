/*
 * Extends INewBaseView with two nested int-valued enums and a state-change callback. Implementors
 * receive one State at a time through onStateChange and still supply updateStatus, getVisibility
 * and destroy from INewBaseView.
 */
package com.alvavia.unifi.view.interfaces;

public interface IAccountsView extends INewBaseView {

    /**
     * Each Stage carries an int equal to its ordinal, 0 to 2, so value() and ordinal() agree.
     */
    enum Stage {
        Progress(0),
        UsernameInput(1),
        TokenInput(2);

        private int value;

        Stage(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * State values likewise run 0 to 2 in declaration order, matching ordinal().
     */
    enum State {
        DeleteMode(0),
        SSOLogin(1),
        SSOLoginTwoFA(2);

        private int value;

        State(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }

    }

    void onStateChange(State state);

}
