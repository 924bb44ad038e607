/*
 * Passes bytes through unchanged: authentication succeeds at once, and every message goes to the
 * IBleSecurityUser exactly as it came.
 */
package com.alvavia.unifi.presenter.ble;

import com.alvavia.unifi.presenter.utility.Log;

/**
 * @description security of the devices without authentication: messages go and come as they are
 */

public class BleBaseSecurity implements IBleSecurity {
    private static final String TAG = "BleBaseSecurity";

    protected final IBleSecurityUser mIBleSecurityUser;

    public BleBaseSecurity(IBleSecurityUser iBleSecurityUser) {
        mIBleSecurityUser = iBleSecurityUser;
    }

    @Override
    public void authenticate(String name) {
        Log.d(TAG, "authenticate(), name = " + name);
        // The success is reported synchronously, inside this call, so the user may start sending
        // before authenticate() returns.
        mIBleSecurityUser.onAuthenticated();
    }

    @Override
    public void encryptMessage(byte[] message) {
        mIBleSecurityUser.onMessageEncrypted(message);
    }

    @Override
    public void decryptMessage(byte[] message) {
        mIBleSecurityUser.onMessageDecrypted(message);
    }
}
