/*
 * Holds one wireless network's name, signal, security type and credentials as a serializable value
 * built through WifiInfoBuilder. The builder supplies the name, signal, password and security type
 * when the object is built. The pass code and whether one is needed can only be set afterwards
 * through setters, and the password can also be replaced later.
 */
package com.alvavia.unifi.presenter.utility;

import java.io.Serializable;

public class WifiInfo implements Serializable {

    public static final String NONE = "none";
    public static final String WEP = "wep";
    public static final String WPA = "wpa";
    public static final String WPA2 = "wpa2";

    private boolean mNeedPassCode = false;
    private String mName;
    private int mSignal;
    /**
     * The constructor overwrites this with the builder's type, which itself defaults to None.
     */
    private SecurityType mSecurityType = SecurityType.None;
    private String mPassword;
    private String mPassCode;

    /**
     * Copies the builder's fields, so changing the builder afterwards does not affect an instance
     * that has already been built.
     */
    private WifiInfo(WifiInfoBuilder builder) {
        mName = builder.mName;
        mSignal = builder.mSignal;
        mPassword = builder.mPassword;
        mSecurityType = builder.mSecurityType;
    }

    public String getName() {
        return mName;
    }

    public int getSignal() {
        return mSignal;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassCode(String passCode) {
        mPassCode = passCode;
    }

    public String getPassCode() {
        return mPassCode;
    }

    public void setNeedPassCode(boolean needPassCode) {
        mNeedPassCode = needPassCode;
    }

    public boolean getNeedPassCode() {
        return mNeedPassCode;
    }

    public SecurityType getSecurityType() {
        return mSecurityType;
    }

    public boolean getEncryption() {
        return false;
    }

    public static class WifiInfoBuilder {
        private String mName;
        private int mSignal;

        private String mPassword;
        private SecurityType mSecurityType = SecurityType.None;

        public WifiInfoBuilder() {
        }

        /**
         * Sets the three fields usually known together; the password stays null until setPassword
         * is called.
         */
        public WifiInfoBuilder(String mName, int mSignal, SecurityType type) {
            this.mName = mName;
            this.mSignal = mSignal;
            this.mSecurityType = type;
        }

        public void setName(String name) {
            mName = name;
        }

        public void setEncryption(boolean encryption) {
        }

        public void setPassword(String password) {
            mPassword = password;
        }

        public void setSecurityType(SecurityType type) {
            mSecurityType = type;
        }

        public WifiInfo build() {
            return new WifiInfo(this);
        }
    }

    /**
     * Each type carries a fixed integer code returned by value(): None is 0, WPA is 1 and WEP is
     * 2.
     */
    public enum SecurityType {
        None(0),
        WPA(1),
        WEP(2);

        private int value;

        SecurityType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }
}
