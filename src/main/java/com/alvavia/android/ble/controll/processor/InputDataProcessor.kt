/*
 * Reassembles encrypted packets from chunks of received data and returns them decrypted, one per
 * call. insertNewInputData grows one in-progress BleFrame, and FrameStateAction acts on its state:
 * a complete frame is queued and the slot is freed, an incomplete frame is kept, and an error or
 * dropped chunk discards it. getNextPacketBlocking takes queued frames in arrival order and
 * decrypts each one with a nonce built from the caller's sequence number.
 */
package com.alvavia.android.ble.controll.processor

import com.polidea.rxandroidble2.exceptions.BleException
import com.alvavia.android.ble.BleSettings
import com.alvavia.android.ble.controll.data.BleFrame
import com.alvavia.android.ble.controll.data.BlePacket
import com.alvavia.android.ble.log.BleLog
import com.alvavia.android.ble.util.BleUtility
import io.reactivex.Single
import org.libsodium.jni.crypto.SecretBox
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class InputDataProcessor(
        var key: ByteArray, // Key for decrypting received message
        val payloadSize: Int
) : AbstractDataProcessor() {

    /**
     * The queue holds at most BLE_INPUT_FRAMES_BUFFER frames; when it is full, put in the COMPLETE
     * handler blocks the thread delivering input until a reader takes a frame.
     */
    private val queue = LinkedBlockingQueue<BleFrame>(BleSettings.BLE_INPUT_FRAMES_BUFFER) // Blocking queue for received frames

    /**
     * Holds the frame being assembled; null means the next chunk starts a new frame.
     */
    private var currentFrame: BleFrame? = null

    fun insertNewInputData(inputData: ByteArray) {
        // A new frame sized by payloadSize is created when none is in progress or appendData
        // yields null; otherwise the chunk extends the current frame.
        val frame = currentFrame?.appendData(inputData) ?: BleFrame(inputData, payloadSize)
        currentFrame = frame
        FrameStateAction.doActionForPacketState(this, frame)
    }

    fun clearReceivedPackets() {
        queue.clear()
    }

    /**
     * The queue is polled when this method is called, not when the Single is subscribed, so the
     * caller waits up to BLE_INPUT_TIMEOUT ms and gets a BleException if no frame arrives.
     */
    @Throws(InterruptedException::class)
    fun getNextPacketBlocking(sequenceNumber: Int): Single<BlePacket> =
            queue.poll(BleSettings.BLE_INPUT_TIMEOUT, TimeUnit.MILLISECONDS)?.let { frame ->
                Single.just(frame)
                        .doOnError { currentFrame = null }
                        .map { decrypt(it, sequenceNumber, key) }
                        .map { BlePacket(it) }
                        .doOnSuccess { BleLog.logDebug(javaClass, "Prepared next BLE packet (packet sequence number: $sequenceNumber)") }
            } ?: throw BleException("BLE response packet timeout!")

    /**
     * Returns an empty array for a missing or incomplete frame or a null key; otherwise
     * prepareResult adds a 2-byte length header to the plaintext, so 40 decrypted bytes become 42
     * bytes starting with 42.
     */
    private fun decrypt(bleFrame: BleFrame?, sequenceNumber: Int, key: ByteArray?): ByteArray = bleFrame?.let {
        if (BleFrame.State.COMPLETE == it.state && key != null) {
            val secretBox = SecretBox(key)
            val result = secretBox.decrypt(prepareNonce(sequenceNumber), it.getData().array())
            return prepareResult(result)
        }
        ByteArray(0)
    } ?: ByteArray(0)


    // Handlers for every possible state of composing frame.

    private enum class FrameStateAction
    private constructor(private val state: BleFrame.State, private val action: ((InputDataProcessor, BleFrame) -> Unit)? = null) {

        INCOMPLETE(BleFrame.State.INCOMPLETE, { _, frame -> logReceivedFrame(frame) }),
        COMPLETE(BleFrame.State.COMPLETE, { instance, frame ->
            instance.currentFrame = null
            logReceivedFrame(frame)
            BleLog.logVerbose(InputDataProcessor::class.java, "Composed new encrypted BLE packet from peripheral")
            instance.queue.put(frame)
        }),
        ERROR(BleFrame.State.ERROR, { instance, _ ->
            BleLog.logError(InputDataProcessor::class.java, "Problem while composing BLE packet!")
            instance.currentFrame = null
        }),
        DROPPED(BleFrame.State.DROPPED, { instance, frame ->
            logReceivedFrame(frame)
            val errorMessage = "Dropped BLE input data chunk! The BLE packet cannot be composed!"
            BleLog.logError(InputDataProcessor::class.java, errorMessage)
            instance.currentFrame = null
            // This exception propagates out of insertNewInputData to whatever code is feeding in
            // the chunks.
            throw BleUtility.Companion.BleReconnectException(errorMessage)
        })
        ;

        companion object {

            fun doActionForPacketState(instance: InputDataProcessor, actualFrame: BleFrame) {
                // A frame state with no matching entry is treated as ERROR, so the frame is
                // discarded.
                val logicalState = values().firstOrNull { it.state == actualFrame.state } ?: ERROR
                logicalState.action?.invoke(instance, actualFrame)
            }

            /**
             * The curr value is the byte count before the latest chunk, computed as the buffer
             * position minus that chunk's size.
             */
            private fun logReceivedFrame(frame: BleFrame) =
                    BleLog.logVerbose(
                            InputDataProcessor::class.java,
                            "Received new BLE frame (number: ${frame.actualFrameNumber}): " +
                                    "[curr: ${frame.getData().position() - frame.lastFrameSize}, rec: ${frame.lastFrameSize}, comp: ${frame.getData().limit()}]"
                    )

        }

    }

}
