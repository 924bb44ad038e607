/*
 * Encodes requests into framed binary payloads, sends them one at a time through a single shared
 * stream, and decodes framed response packets. Each frame holds a type byte, a format byte, a
 * compression byte, a reserved byte, a 4-byte big-endian length, and then that many data bytes; a
 * request is a header frame followed by a body frame. Requests pushed into a unicast subject are
 * zipped with packet and request counters, then handed one by one through concatMap. Each send
 * subscribes to that shared stream and takes the first item its filter accepts, and
 * handleRequestsDispatch exposes the same stream as a Completable.
 */
package com.alvavia.android.ble.controll.request

import android.os.Build
import android.support.annotation.RequiresApi
import com.google.gson.GsonBuilder
import com.alvavia.android.ble.BleSettings
import com.alvavia.android.ble.controll.data.BlePacket
import com.alvavia.android.ble.controll.processor.InputDataProcessor
import com.alvavia.android.ble.controll.processor.OutputDataProcessor
import com.alvavia.android.ble.log.BleLog
import com.alvavia.android.ble.util.ByteUtility
import io.reactivex.BackpressureStrategy
import io.reactivex.Emitter
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import io.reactivex.subjects.UnicastSubject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Callable
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater
import kotlin.text.Charsets

class BleRequestsSender(initialPacketSequenceNumber: Int,
                        internal val inputDataProcessor: InputDataProcessor,
                        internal val outputDataProcessor: OutputDataProcessor,
                        internal val sharedKey: ByteArray,
                        scheduler: Scheduler) : RequestsSender() {

    /**
     * Starts at the caller's initial value and rises by one for each request that passes through
     * the zip.
     */
    private val packetSequenceNumberGenerator = newSequenceNumberGenerator(initialPacketSequenceNumber)

    /**
     * Request counter starting at 0; its value is written into the header JSON as requestId.
     */
    private val requestSequenceNumberGenerator = newSequenceNumberGenerator(0)

    private val gson = GsonBuilder().create()

    //region Requests sender stream handling
    internal class InternalRequestData(
            val method: RequestsSender.Method,
            val path: String,
            val body: ByteArray?,
            val format: BleRequestsSender.Format,
            val headers: Map<String, String>?,
            var response: Response? = null)

    /**
     * A UnicastSubject accepts one observer, so the stream below must subscribe to it only once.
     */
    private val requestSenderSubject = UnicastSubject.create<InternalRequestData>()

    /**
     * zip pairs the nth request with the nth packet number and nth request number; with an initial
     * packet number of 7, the first request gets (7, 0) and the second (8, 1). concatMap finishes
     * each request before starting the next, and share lets every send and handleRequestsDispatch
     * observe one upstream subscription.
     */
    private val requestSenderStream = Flowable.zip(
            requestSenderSubject.toFlowable(BackpressureStrategy.BUFFER).observeOn(scheduler),
            packetSequenceNumberGenerator,
            requestSequenceNumberGenerator,
            Function3 { internalRequestData: InternalRequestData, packetNumber: Int, requestNumber: Int ->
                Triple(internalRequestData, packetNumber, requestNumber)
            })
            .subscribeOn(scheduler)
            .toObservable()
            .concatMap(BleRequestsSenderSendRequestClosure(this, scheduler))
            .share()

    /**
     * Turns the shared stream into a Completable that drives dispatch without passing responses
     * on.
     */
    fun handleRequestsDispatch() = requestSenderStream.ignoreElements()!!
    //endregion Requests sender stream handling

    //region Requests sending
    override fun send(request: Request): Single<Response> = send(request.method, request.path, request.format, request.body, request.headers)

    /**
     * A String body is encoded with BLE_DATA_CHARSET, and a null body stays null.
     */
    override fun send(method: RequestsSender.Method,
                      path: String,
                      format: Format,
                      body: String?,
                      headers: Map<String, String>?): Single<Response> =
            send(method, path, format, body?.toByteArray(BleSettings.BLE_DATA_CHARSET), headers)

    override fun send(method: RequestsSender.Method,
                      path: String,
                      format: Format,
                      body: ByteArray?,
                      headers: Map<String, String>?): Single<Response> {

        // This instance is passed to the filter closure, so the filter is built from this call's
        // own request object.
        val internalRequest = InternalRequestData(method, path, body, format, headers)

        // The request is pushed into the subject only when the caller subscribes, so a Single that
        // is never subscribed queues nothing. firstOrError ends the Single after the first
        // accepted item, and errors are routed through the error closure.
        return requestSenderStream
                .filter(BleRequestsSenderSendClosure(internalRequest))
                .map(BleRequestsSenderResponseClosure)
                .firstOrError()
                .onErrorResumeNext(BleRequestsSenderErrorClosure)
                .doOnSubscribe { requestSenderSubject.onNext(internalRequest) }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    internal fun prepareRequestPayload(method: RequestsSender.Method,
                                       path: String,
                                       body: ByteArray,
                                       format: Format,
                                       headers: Map<String, String>?,
                                       requestSequenceNumber: Int): ByteArray {
        // The header always travels as a JSON frame. The caller's format applies only to the body
        // frame.
        val header = Header(method.methodName, path, REQUEST_TYPE, requestSequenceNumber, headers)
        val compression = BleSettings.BLE_DATA_SEND_COMPRESSION
        // Header and body both use the configured compression, and the same compression byte is
        // written into both frames.
        var headerDataBytes = compression.compressData(gson.toJson(header).toByteArray(charset = Charsets.UTF_8))
        var bodyDataBytes = compression.compressData(body)

        // Each frame adds 8 bytes to its data, so a 20-byte header and a 5-byte body need 8+20+8+5
        // = 41 bytes.
        var buffer = ByteBuffer.allocate(
                Type.SIZE + Format.SIZE + Compression.SIZE + RESERVED_BYTES_SIZE + Int.SIZE_BYTES + headerDataBytes.size +
                Type.SIZE + Format.SIZE + Compression.SIZE + RESERVED_BYTES_SIZE + Int.SIZE_BYTES + bodyDataBytes.size)
        buffer.put(Type.HEADER.value)
        buffer.put(Format.JSON.value)
        buffer.put(compression.value)
        buffer.put(RESERVED)
        // putInt writes big-endian, which is ByteBuffer's default order.
        buffer.putInt(headerDataBytes.size)
        buffer.put(headerDataBytes)

        buffer.put(Type.BODY.value)
        buffer.put(format.value)
        buffer.put(compression.value)
        buffer.put(RESERVED)
        buffer.putInt(bodyDataBytes.size)
        buffer.put(bodyDataBytes)

        return buffer.array()
    }
    //endregion Requests sending

    //region Responses loading
    internal fun loadResponse(responsePacket: BlePacket): Response {
        val response = Response()
        val responsePacketData = responsePacket.payload

        // The first frame is parsed as a ResponseHeader to fill status and headers. The returned
        // value is where that frame ends.
        val headerOffset = responsePacketData
                .processRespondPacketData {
                    val header = gson.fromJson(it, ResponseHeader::class.java)
                    response.status = header.status
                    response.headers = header.headers
                }

        // The body frame is parsed from the rest of the payload, and its bytes are read back as a
        // UTF-8 string.
        val partialBodyData = responsePacketData.copyOfRange(headerOffset, responsePacketData.size)
        partialBodyData
                .processRespondPacketData {
                    response.body = it
                }

        return response
    }

    /**
     * Reads one frame from the start of this array, passes its decompressed UTF-8 text to
     * processor, and returns the frame's end offset.
     */
    private fun ByteArray.processRespondPacketData(processor: (String) -> Unit): Int {
        val data = ByteBuffer.wrap(this)
        // Type and format bytes are skipped.
        data.get()
        data.get()
        // A value with no matching Compression becomes UNKNOWN, whose decompressData returns the
        // bytes unchanged.
        val compression = Compression.getCompressionForValue(data.get().toInt())
        data.get() // INFO Reserved for future use, should be ignored.
        val payloadSize = data.int

        // The prefix is 8 bytes, so a payloadSize of 30 gives a returned offset of 38.
        var offset = Byte.SIZE_BYTES * 4 + Int.SIZE_BYTES
        val payload = copyOfRange(offset, offset + payloadSize)

        // If decompression fails, only a warning is logged and processor is not called, so the
        // response keeps its default fields.
        try {
            processor.invoke(compression.decompressData(payload).toString(charset = Charsets.UTF_8))
        } catch (e: DataFormatException) {
            BleLog.logWarning(javaClass, "Cannot decompress response data! (${e.message})")
        }

        return offset + payloadSize
    }
    //endregion Responses loading

    //region Static helpers
    private fun newSequenceNumberGenerator(startSequence: Int): Flowable<Int> {
        // Emits its state on each downstream request, then keeps state + 1 as the next state.
        return Flowable.generate<Int, Int>(Callable { startSequence }, BiFunction { state: Int, emitter: Emitter<Int> ->
            emitter.onNext(state)
            state + 1
        })
    }
    //endregion Static helpers

    companion object {

        private const val RESERVED_BYTES_SIZE = 1

        @JvmStatic
        private val RESERVED = ByteUtility.intToUnsignedByte(0)

        @JvmStatic
        internal val NO_BODY_DATA = ByteArray(0)

        @JvmStatic
        private val DISCONNECTED_STREAM_CAUSE_MESSAGE = "Only a single observer allowed."

        @JvmStatic
        private val REQUEST_TYPE = "request"

        @JvmStatic
        private val COMPRESSION_BUFFER_SIZE = 10 * 1000
    }

    /**
     * Gson fills these fields from the header JSON, and fields missing from the JSON keep their
     * defaults.
     */
    private data class ResponseHeader(val type: String? = null,
                                      val requestId: Int = 0,
                                      val status: Int = 0,
                                      val headers: Map<String, String>)

    /**
     * Gson serializes these field names as the JSON keys of the request header.
     */
    private class Header(val method: String,
                         val path: String,
                         val type: String,
                         val requestId: Int,
                         val headers: Map<String, String>?)

    /**
     * UNKNOWN is not written by any encoding step in this class.
     */
    private enum class Type(rawValue: Int) {

        UNKNOWN(-1),
        HEADER(1),
        BODY(2);

        val value = ByteUtility.intToUnsignedByte(rawValue)

        companion object {

            const val SIZE = 1
        }
    }

    enum class Format(rawValue: Int) {

        UNKNOWN(-1),
        JSON(1),
        STRING(2),
        BINARY(3);

        val value = ByteUtility.intToUnsignedByte(rawValue)

        companion object {

            const val SIZE = 1
        }
    }

    /**
     * DISABLED and UNKNOWN use the base methods, which return the input unchanged.
     */
    enum class Compression(rawValue: Int) {
        UNKNOWN(-1),
        DISABLED(0),
        ENABLED(1) {
            @Throws(DataFormatException::class)
            override fun compressData(data: ByteArray): ByteArray {
                val compressor = Deflater()
                compressor.setInput(data)
                compressor.finish()

                // The result is the bytes that a single deflate call writes into a buffer of
                // COMPRESSION_BUFFER_SIZE.
                val buffer = ByteArray(COMPRESSION_BUFFER_SIZE)
                val compressedDataLength = compressor.deflate(buffer)
                compressor.end()

                return buffer.copyOfRange(0, compressedDataLength)
            }

            @Throws(DataFormatException::class)
            override fun decompressData(data: ByteArray): ByteArray {
                val decompressor = Inflater()
                decompressor.setInput(data)

                val buffer = ByteArray(COMPRESSION_BUFFER_SIZE)
                val output = ByteArrayOutputStream()
                // Inflates in chunks of COMPRESSION_BUFFER_SIZE, appending each chunk to output
                // until the stream reports it is finished.
                while (!decompressor.finished()) {
                    val compressedDataLength = decompressor.inflate(buffer)
                    // Stops when a call produces nothing and the inflater needs more input or a
                    // dictionary, so the loop cannot spin without progress.
                    if (compressedDataLength == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) break
                    output.write(buffer, 0, compressedDataLength)
                }
                decompressor.end()

                return output.toByteArray()
            }
        };

        val value = ByteUtility.intToUnsignedByte(rawValue)

        open fun compressData(data: ByteArray) = data

        open fun decompressData(data: ByteArray) = data

        companion object {

            const val SIZE = 1

            fun getCompressionForValue(value: Int): Compression {
                // Compares each constant's stored byte, converted to Int, with the given value.
                return values().find { it.value.toInt() == value } ?: UNKNOWN
            }
        }
    }
}
