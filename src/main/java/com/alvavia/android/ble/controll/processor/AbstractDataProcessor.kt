package com.alvavia.android.ble.controll.processor

import com.alvavia.android.ble.BleAccessSettings
import com.alvavia.android.ble.util.ByteUtility
import java.nio.ByteBuffer

abstract class AbstractDataProcessor {

    /**
     * Generates a nonce (for encryption / decryption)
     *
     * @param sequenceNumber written as an unsigned short at the start of the nonce
     *
     * @return Nonce - ByteArray 24 bytes length
     */
    protected fun prepareNonce(sequenceNumber: Int): ByteArray =
        ByteBuffer.allocate(24).apply {
            // Big-endian 2-byte sequence number first; the fixed body fills the remaining 22
            // bytes, and a longer body overflows the buffer.
            putShort(ByteUtility.intToUnsignedShort(sequenceNumber))
            put(BleAccessSettings.NONCE_BUFFER_BODY)
        }.array()

    protected fun prepareResult(payload: ByteArray): ByteArray =
        ByteBuffer.allocate(payload.size + 2).apply {
            // The prefix counts its own 2 bytes, so a 40-byte payload gets the prefix 42.
            putShort(ByteUtility.intToUnsignedShort(payload.size + 2))  // payload length + protocol length (short)
            put(payload)
        }.array()

}
