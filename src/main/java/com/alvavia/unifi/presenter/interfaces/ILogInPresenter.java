/*
 * Contract for a log-in screen: the view reads a username and password pair through getData and
 * sends Action requests through setAction.
 */
package com.alvavia.unifi.presenter.interfaces;

public interface ILogInPresenter extends IBasePresenter {

    class LogInData {
        public String mUsername;
        public String mPassword;
        public LogInData() {

        }
        public LogInData(LogInData logInData) {
            mUsername = logInData.mUsername;
            mPassword = logInData.mPassword;
        }
    }

    /**
     * Beside actionType, an action carries ip, port, id, name, username and password, all as
     * Strings.
     */
    class Action {
        public enum ActionType {
            LogIn,
            CreateAccount
        }
        public ActionType actionType;
        public String ip;
        public String username;
        public String password;
        public String port;
        public String id;
        public String name;

    }

    LogInData getData();
    void setAction(Action action);
}
