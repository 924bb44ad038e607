package com.alvavia.android.ble

import com.alvavia.android.ble.util.ByteUtility
import java.util.UUID

/**
 * How the device is reached: its characteristics, the fixed part of the packet nonce, and the key that protects
 * the key exchange (packets before the shared key is agreed are encrypted with it).
 * The first commit does not hold the device's values: these must match the Cloud Key's firmware.
 */
class BleAccessSettings private constructor() {

    companion object {

        /** Characteristic the packets are written to **/
        val SERVICE_WRITE_CHARACTERISTIC: UUID = UUID.fromString("d587c47f-ac6e-4388-a31c-e6cd380ba043")

        /** Characteristic whose notifications carry the device's packets **/
        val SERVICE_READ_CHARACTERISTIC: UUID = UUID.fromString("9280f26c-a56f-43ea-b769-d5d732e1ac67")

        /** Nonce bytes after the packet sequence number (24 byte nonce = 2 bytes sequence number + these 22) **/
        val NONCE_BUFFER_BODY = ByteArray(22)

        /** Key of the key exchange packets (32 bytes) **/
        val PUBLIC_KEY: ByteArray = ByteUtility.hexStringToByteArray("2ba0ad4c5c3f3ec4e2b8ba3df30a2c3e6e1e5a0e9c6f58a4b2d7c3e18f04b6d9")
    }
}
