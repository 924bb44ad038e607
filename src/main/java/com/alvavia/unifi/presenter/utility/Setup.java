/*
 * Holds the values of one setup run. Apart from the two-factor token, which setTwoFAToken fills in
 * later, the values are fixed once constructed. The constructor stores every argument as given,
 * with no checks. The port is not a parameter and always starts at the controller's default.
 */
package com.alvavia.unifi.presenter.utility;

import com.alvavia.unifi.presenter.controller.Controller;

/**
 * What the Cloud Key setup sends (over BLE) and what logs in to the new controller afterwards.
 */
public class Setup {
    private String mControllerName;
    private String mLocalUsername;
    private String mLocalPassword;
    private String mMail;
    private String mTimezone;
    private int mCountry;
    private String mIp;
    /**
     * There is no setter, so the port stays Controller.DEFAULT_PORT for the object's life.
     */
    private String mPort = Controller.DEFAULT_PORT;
    private String mSSOMail;
    private String mSSOUsername;
    private String mSSOPassword;
    private boolean mSSOEnabled;
    /**
     * Null until setTwoFAToken is called, so getTwoFAToken callers must allow for null.
     */
    private String mTwoFAToken;

    /**
     * Argument order matters because several neighbours share the String type: a swapped username
     * and password would compile without error.
     */
    public Setup(String controllerName, String localUsername, String localPassword, String mail,
                 String timezone, int country, String ip,
                 String ssoMail, String ssoUsername, String ssoPassword, boolean ssoEnabled) {
        mControllerName = controllerName;
        mLocalUsername = localUsername;
        mLocalPassword = localPassword;
        mMail = mail;
        mTimezone = timezone;
        mCountry = country;
        mIp = ip;
        mSSOMail = ssoMail;
        mSSOUsername = ssoUsername;
        mSSOPassword = ssoPassword;
        mSSOEnabled = ssoEnabled;
    }

    public String getControllerName() {
        return mControllerName;
    }

    public String getLocalUsername() {
        return mLocalUsername;
    }

    public String getLocalPassword() {
        return mLocalPassword;
    }

    public String getMail() {
        return mMail;
    }

    public String getTimezone() {
        return mTimezone;
    }

    public int getCountry() {
        return mCountry;
    }

    public String getIp() {
        return mIp;
    }

    public String getPort() {
        return mPort;
    }

    public String getSSOUsername() {
        return mSSOUsername;
    }

    public String getSSOPassword() {
        return mSSOPassword;
    }

    public boolean getSSOEnabled() {
        return mSSOEnabled;
    }

    public String getTwoFAToken() {
        return mTwoFAToken;
    }

    public void setTwoFAToken(String twoFAToken) {
        mTwoFAToken = twoFAToken;
    }
}
