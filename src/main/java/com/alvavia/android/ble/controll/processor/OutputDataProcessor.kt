/*
 * Encrypts an outgoing payload and writes it to the peripheral's write characteristic, emitting
 * the sequence number once the write succeeds. The payload is wrapped in a BlePacket, and the
 * packet's bytes after the first two are sealed with SecretBox under a nonce built from the
 * sequence number. A new 2-byte length header is then prepended before the bytes are written.
 */
package com.alvavia.android.ble.controll.processor

import com.polidea.rxandroidble2.RxBleConnection
import com.alvavia.android.ble.BleAccessSettings
import com.alvavia.android.ble.BleSettings
import com.alvavia.android.ble.controll.data.BlePacket
import com.alvavia.android.ble.log.BleLog
import io.reactivex.Single
import org.libsodium.jni.crypto.SecretBox
import java.util.Arrays
import java.util.concurrent.TimeUnit

class OutputDataProcessor(
        private val rxBleConnection: RxBleConnection
) : AbstractDataProcessor() {

    fun sendPayload(payload: ByteArray, messageProtocol: BlePacket.MessageProtocol, key: ByteArray, sequenceNumber: Int): Single<Int> =
            Single.just(payload)
                    .doOnSuccess { BleLog.logVerbose(OutputDataProcessor::class.java, "Try to send BLE packet (packet sequence number: $sequenceNumber): -> START") }
                    .map { BlePacket(it, sequenceNumber, messageProtocol) }
                    .map { encrypt(it, key) }
                    .flatMap {
                        if (useLongWrite(it.size)) {
                            // Only this long-write path has BLE_OUTPUT_TIMEOUT applied, and
                            // firstOrError turns a completion without any emitted value into an
                            // error.
                            rxBleConnection.createNewLongWriteBuilder()
                                    .setCharacteristicUuid(BleAccessSettings.SERVICE_WRITE_CHARACTERISTIC)
                                    .setBytes(it).build()
                                    .timeout(BleSettings.BLE_OUTPUT_TIMEOUT, TimeUnit.MILLISECONDS)
                                    .firstOrError()
                        } else rxBleConnection.writeCharacteristic(BleAccessSettings.SERVICE_WRITE_CHARACTERISTIC, it)
                    }
                    .doOnSuccess { BleLog.logVerbose(OutputDataProcessor::class.java, "Try to send BLE data (packet sequence number: $sequenceNumber): -> OK") }
                    .doOnError { BleLog.logVerbose(OutputDataProcessor::class.java, "Try to send BLE data (packet sequence number: $sequenceNumber): -> FAIL") }
                    .map { sequenceNumber }

    /**
     * An ATT write spends 3 bytes of the MTU on the opcode and handle, so with an MTU of 23 a
     * write carries up to 20 bytes and a 21-byte packet takes the long-write path.
     */
    private fun useLongWrite(packetLength: Int): Boolean = packetLength > rxBleConnection.mtu - 3
    private fun encrypt(blePacket: BlePacket, key: ByteArray): ByteArray {
        val secretBox = SecretBox(key)
        // The first two bytes of the packet payload are skipped, so the ciphertext covers only the
        // bytes after them, and prepareResult then adds a fresh length header.
        val result = secretBox.encrypt(prepareNonce(blePacket.sequenceNumber), Arrays.copyOfRange(blePacket.payload, 2, blePacket.payload.size))
        return prepareResult(result)
    }

}
