package com.alvavia.android.ble.controll.data

import com.alvavia.android.ble.util.ByteUtility
import java.nio.ByteBuffer

/**
 * A packet exchanged with the device: its length (unsigned short, the whole packet), the message protocol
 * (one byte), then the message. The packet after the length is what gets encrypted.
 */
class BlePacket {

    /** For a packet to send: the whole packet, length first. For a received packet: its message. **/
    val payload: ByteArray

    /** Sequence number of a packet to send (it makes the nonce) **/
    val sequenceNumber: Int

    val messageProtocol: MessageProtocol

    /**
     * Frames a message to send.
     */
    constructor(message: ByteArray, sequenceNumber: Int, messageProtocol: MessageProtocol) {
        this.sequenceNumber = sequenceNumber
        this.messageProtocol = messageProtocol
        payload = ByteBuffer.allocate(HEADER_SIZE + message.size).apply {
            putShort(ByteUtility.intToUnsignedShort(HEADER_SIZE + message.size))
            put(messageProtocol.value)
            put(message)
        }.array()
    }

    /**
     * Reads a received (decrypted) packet.
     */
    constructor(packet: ByteArray) {
        if (packet.size < HEADER_SIZE) {
            throw IllegalArgumentException("BLE packet too short (${packet.size} bytes)!")
        }
        val buffer = ByteBuffer.wrap(packet)
        val length = buffer.short.toInt() and UNSIGNED_SHORT_MASK
        if (length != packet.size) {
            throw IllegalArgumentException("BLE packet length $length does not match its ${packet.size} bytes!")
        }
        val protocolValue = buffer.get()
        sequenceNumber = UNKNOWN_SEQUENCE_NUMBER
        messageProtocol = MessageProtocol.values().find { it.value == protocolValue }
                ?: throw IllegalArgumentException("Unknown BLE message protocol: $protocolValue")
        payload = packet.copyOfRange(HEADER_SIZE, packet.size)
    }

    enum class MessageProtocol(rawValue: Int) {

        BINARY_MESSAGE(1);

        val value = ByteUtility.intToUnsignedByte(rawValue)
    }

    companion object {

        private const val HEADER_SIZE = 3
        private const val UNSIGNED_SHORT_MASK = 0xffff
        private const val UNKNOWN_SEQUENCE_NUMBER = -1
    }
}
