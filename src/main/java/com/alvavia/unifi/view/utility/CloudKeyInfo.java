/*
 * Holds a device's name, MAC and IP, fixed at construction, and the setup values the screens fill
 * in through setters: controller name, local credentials, mail, time zone, country, and the SSO
 * mail, username, password and on/off flag. Being Serializable, an instance can be passed whole as
 * an Intent or Bundle extra.
 */
package com.alvavia.unifi.view.utility;

import java.io.Serializable;

/**
 * @description a Cloud Key found over BLE, and the setup the screens gather for it (passed between them)
 */

public class CloudKeyInfo implements Serializable {
    /**
     * This field, mMac and mIp are set only by the constructor and have no setters.
     */
    private String mName;
    private String mMac;
    private String mIp;
    /**
     * This and the fields below start as null, 0 or false until a screen calls their setter.
     */
    private String mControllerName;
    private String mLocalUsername;
    private String mLocalPassword;
    private String mMail;
    private String mTimezone;
    /**
     * An int, 0 until setCountry is called.
     */
    private int mCountry;
    private String mSSOMail;
    private String mSSOUsername;
    private String mSSOPassword;
    /**
     * False unless setSSOEnabled(true) is called; it is stored apart from the SSO mail, username
     * and password.
     */
    private boolean mSSOEnabled;

    public CloudKeyInfo(String name, String mac, String ip) {
        mName = name;
        mMac = mac;
        mIp = ip;
    }

    public String getName() {
        return mName;
    }

    public String getMac() {
        return mMac;
    }

    public String getIp() {
        return mIp;
    }

    public String getControllerName() {
        return mControllerName;
    }

    public void setControllerName(String controllerName) {
        mControllerName = controllerName;
    }

    public String getLocalUsername() {
        return mLocalUsername;
    }

    public void setLocalUsername(String localUsername) {
        mLocalUsername = localUsername;
    }

    public String getLocalPassword() {
        return mLocalPassword;
    }

    public void setLocalPassword(String localPassword) {
        mLocalPassword = localPassword;
    }

    public String getMail() {
        return mMail;
    }

    public void setMail(String mail) {
        mMail = mail;
    }

    public String getTimezone() {
        return mTimezone;
    }

    public void setTimezone(String timezone) {
        mTimezone = timezone;
    }

    public int getCountry() {
        return mCountry;
    }

    public void setCountry(int country) {
        mCountry = country;
    }

    public String getSSOMail() {
        return mSSOMail;
    }

    public void setSSOMail(String ssoMail) {
        mSSOMail = ssoMail;
    }

    public String getSSOUsername() {
        return mSSOUsername;
    }

    public void setSSOUsername(String ssoUsername) {
        mSSOUsername = ssoUsername;
    }

    public String getSSOPassword() {
        return mSSOPassword;
    }

    public void setSSOPassword(String ssoPassword) {
        mSSOPassword = ssoPassword;
    }

    public boolean getSSOEnabled() {
        return mSSOEnabled;
    }

    public void setSSOEnabled(boolean ssoEnabled) {
        mSSOEnabled = ssoEnabled;
    }
}
