package com.alvavia.unifi.presenter.ble;

/**
 * @description receives the results of an IBleSecurity: bytes to write to the device and messages read from it
 */

public interface IBleSecurityUser {
    void onAuthenticated();
    void onAuthenticationFailed();
    void onMessageEncrypted(byte[] result);
    void onMessageEncryptionFailed();
    void onMessageDecrypted(byte[] result);
    void onMessageDecryptionFailed();
}
