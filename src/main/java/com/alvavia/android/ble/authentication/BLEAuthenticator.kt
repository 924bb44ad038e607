package com.alvavia.android.ble.authentication

import com.polidea.rxandroidble2.exceptions.BleException
import com.alvavia.android.ble.BleAccessSettings
import com.alvavia.android.ble.controll.data.BlePacket
import com.alvavia.android.ble.controll.processor.InputDataProcessor
import com.alvavia.android.ble.controll.processor.OutputDataProcessor
import com.alvavia.android.ble.log.BleLog
import com.alvavia.android.ble.util.DHUtil
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Key exchange with the device: a new public key goes to the device in a packet under the access key
 * (BleAccessSettings.PUBLIC_KEY), the device answers with its own public key, and both sides derive the
 * shared key from them (DHUtil). The requests that follow are encrypted with the shared key.
 */
class BLEAuthenticator(
        private val inputDataProcessor: InputDataProcessor,
        private val outputDataProcessor: OutputDataProcessor
) {

    /**
     * @return the shared key and the sequence number of the first packet after the key exchange
     */
    fun authenticateAndPrepareSharedKey(): Single<Pair<ByteArray, Int>> =
            Single.fromCallable {
                DHUtil.init()
                val privateKey = DHUtil.generatePrivateKey()
                Pair(privateKey, DHUtil.generatePublicKey(privateKey))
            }
                    .doOnSuccess { BleLog.logDebug(javaClass, "Sending BLE public key...") }
                    .flatMap { (privateKey, publicKey) ->
                        outputDataProcessor.sendPayload(publicKey, BlePacket.MessageProtocol.BINARY_MESSAGE, BleAccessSettings.PUBLIC_KEY, KEY_EXCHANGE_SEQUENCE_NUMBER)
                                .observeOn(Schedulers.io())
                                .flatMap { inputDataProcessor.getNextPacketBlocking(it) }
                                .map { packet ->
                                    val serverPublicKey = packet.payload
                                    if (serverPublicKey.size != PUBLIC_KEY_SIZE) {
                                        throw BleException("Wrong BLE device public key (${serverPublicKey.size} bytes)!")
                                    }
                                    Pair(DHUtil.generateSharedKey(privateKey, publicKey, serverPublicKey), KEY_EXCHANGE_SEQUENCE_NUMBER + 1)
                                }
                    }
                    .doOnSuccess { BleLog.logDebug(javaClass, "BLE shared key prepared") }
                    .doOnError { BleLog.logWarning(javaClass, "BLE key exchange failed! (${it.message})") }

    companion object {

        private const val KEY_EXCHANGE_SEQUENCE_NUMBER = 0
        private const val PUBLIC_KEY_SIZE = 32
    }
}
