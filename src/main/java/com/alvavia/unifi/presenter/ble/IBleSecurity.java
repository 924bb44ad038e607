package com.alvavia.unifi.presenter.ble;

/**
 * @description security of the messages exchanged with a BLE device; the results go to its IBleSecurityUser
 */

public interface IBleSecurity {
    void authenticate(String name);
    void encryptMessage(byte[] message);
    void decryptMessage(byte[] message);
}
