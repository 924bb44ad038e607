package com.alvavia.android.ble.controll.data

import java.nio.ByteBuffer

/**
 * An encrypted packet composed from the chunks (notifications) the device sends.
 *
 * The first chunk starts with the frame length (unsigned short, the 2 length bytes included); the data after it
 * is collected until the frame is complete. Every chunk but the last fills the whole payload size, so a shorter
 * chunk before the end, or more data than the frame holds, means a chunk was lost.
 */
class BleFrame(firstChunk: ByteArray, private val payloadSize: Int) {

    enum class State {
        INCOMPLETE,
        COMPLETE,
        ERROR,
        DROPPED
    }

    var state = State.INCOMPLETE
        private set

    /** Number of chunks received so far **/
    var actualFrameNumber = 0
        private set

    /** Data bytes of the last received chunk **/
    var lastFrameSize = 0
        private set

    private val data: ByteBuffer

    init {
        val frameLength = if (firstChunk.size < LENGTH_SIZE) 0 else
            ByteBuffer.wrap(firstChunk).short.toInt() and UNSIGNED_SHORT_MASK
        if (frameLength <= LENGTH_SIZE) {
            state = State.ERROR
            data = ByteBuffer.allocate(0)
        } else {
            data = ByteBuffer.allocate(frameLength - LENGTH_SIZE)
            append(firstChunk.copyOfRange(LENGTH_SIZE, firstChunk.size), firstChunk.size)
        }
    }

    fun appendData(chunk: ByteArray): BleFrame {
        if (State.INCOMPLETE == state) {
            append(chunk, chunk.size)
        }
        return this
    }

    /** The frame data (without the length); position is the received size, limit the complete size **/
    fun getData(): ByteBuffer = data

    private fun append(chunkData: ByteArray, chunkSize: Int) {
        actualFrameNumber++
        lastFrameSize = chunkData.size
        if (chunkData.size > data.remaining()) {
            state = State.DROPPED
            return
        }
        data.put(chunkData)
        state = when {
            !data.hasRemaining() -> State.COMPLETE
            chunkSize < payloadSize -> State.DROPPED
            else -> State.INCOMPLETE
        }
    }

    companion object {

        private const val LENGTH_SIZE = 2
        private const val UNSIGNED_SHORT_MASK = 0xffff
    }
}
