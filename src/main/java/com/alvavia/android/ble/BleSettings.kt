package com.alvavia.android.ble

import com.alvavia.android.ble.controll.request.BleRequestsSender
import java.nio.charset.Charset

/**
 * Settings of the BLE layer: data encoding, timeouts and buffers
 */
class BleSettings private constructor() {

    companion object {

        /** Charset of every text sent to or received from the device **/
        val BLE_DATA_CHARSET: Charset = Charsets.UTF_8

        /** Compression of the request blocks sent to the device **/
        val BLE_DATA_SEND_COMPRESSION = BleRequestsSender.Compression.ENABLED

        /** How long to wait for the next packet from the device (ms) **/
        const val BLE_INPUT_TIMEOUT = 30000L

        /** How long a long write to the device may take (ms) **/
        const val BLE_OUTPUT_TIMEOUT = 10000L

        /** How many composed packets wait to be read **/
        const val BLE_INPUT_FRAMES_BUFFER = 16

        /** Delay before a failed BLE stream is tried again (ms) **/
        const val BLE_GLOBAL_RECOVERY_DELAY = 1000L
    }
}
