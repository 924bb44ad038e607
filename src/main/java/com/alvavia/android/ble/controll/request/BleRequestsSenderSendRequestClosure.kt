package com.alvavia.android.ble.controll.request

import com.alvavia.android.ble.controll.data.BlePacket
import com.alvavia.android.ble.log.BleLog
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

/**
 * Sends one request per input triple. The scheduler carries the response wait, the parsing and the
 * closing 400 ms delay.
 */
internal class BleRequestsSenderSendRequestClosure(
    val sender: BleRequestsSender,
    val scheduler: Scheduler
) : Function<Triple<BleRequestsSender.InternalRequestData, Int, Int>,
        Observable<BleRequestsSender.InternalRequestData>> {
    /**
     * Sends a single request to the device, waits for its response packet and attaches
     * the loaded response to the request data.
     */
    override fun apply(
        triple: Triple<BleRequestsSender.InternalRequestData, Int, Int>
    ): Observable<BleRequestsSender.InternalRequestData> {

        // The order is request data, then packet sequence number, then request sequence number.
        // Both numbers are Int, so swapping them still compiles.
        val (internalRequestData, packetSequenceNumber, requestSequenceNumber) = triple

        // The buffer is cleared before sending so that packets received earlier are not read as
        // this response. Any failure is logged twice and then passed on. The final merge emits the
        // data at once but completes 400 ms later, so anything waiting for completion goes on no
        // sooner than that.
        return Single.create<ByteArray> {
            // A null body is sent as NO_BODY_DATA. An exception from prepareRequestPayload reaches
            // subscribers as an error.
            it.onSuccess(
                sender.prepareRequestPayload(
                    internalRequestData.method,
                    internalRequestData.path,
                    internalRequestData.body ?: BleRequestsSender.NO_BODY_DATA,
                    internalRequestData.format,
                    internalRequestData.headers,
                    requestSequenceNumber
                )
            )
        }.doOnSuccess {
            // Logs info that the BLE request is being sent to the device.
            BleLog.logInfo(
                sender.javaClass,
                "Sending BLE request (request sequence number: $requestSequenceNumber): " +
                        "${internalRequestData.method} [${internalRequestData.path}]"
            )
        }.doOnSuccess {
            // Logs request headers.
            BleLog.logDebug(
                sender.javaClass,
                "BLE request headers (request sequence number: $requestSequenceNumber): " +
                        "${internalRequestData.headers}"
            )
        }.doOnSuccess {
            // Logs request body.
            BleLog.logDebug(
                sender.javaClass,
                "BLE request body (request sequence number: $requestSequenceNumber): " +
                        "${internalRequestData.body}"
            )
        }.doOnSuccess {
            // Clears received packets buffer.
            sender.inputDataProcessor.clearReceivedPackets()
        }.flatMap {
            // Sends the request data to device
            sender.outputDataProcessor.sendPayload(
                it,
                BlePacket.MessageProtocol.BINARY_MESSAGE,
                sender.sharedKey,
                packetSequenceNumber
            )
        }.observeOn(
            scheduler
        ).flatMap {
            // Waits for the response from the device.
            sender.inputDataProcessor.getNextPacketBlocking(packetSequenceNumber)
        }.observeOn(
            scheduler
        ).map {
            // Loads request response data from packet.
            sender.loadResponse(it)
        }.doOnError {
            // Logs info about BLE error.
            BleLog.logInfo(
                sender.javaClass,
                "Error while processing BLE request: " +
                        "${internalRequestData.method} [${internalRequestData.path}]"
            )
        }.doOnSuccess { response ->
            // Logs info that the BLE request has completed.
            BleLog.logInfo(
                sender.javaClass,
                "BLE request complete (request sequence number: $requestSequenceNumber): " +
                        "${internalRequestData.method} [${internalRequestData.path}] -> ${response.status}"
            )
        }.doOnSuccess { response ->
            // Logs response headers
            BleLog.logDebug(
                sender.javaClass,
                "BLE request headers (request sequence number: $requestSequenceNumber): ${response.headers}"
            )
        }.doOnSuccess { response ->
            // Logs response body
            BleLog.logDebug(
                sender.javaClass,
                "BLE request body (request sequence number: $requestSequenceNumber): ${response.body}"
            )
        }.doOnError { e ->
            // Logs info that the BLE request has failed.
            BleLog.logWarning(
                sender.javaClass,
                "Cannot process BLE request (request sequence number: $requestSequenceNumber)! -> (${e.message})"
            )
        }.map {
            // Adds loaded response to internal request data
            internalRequestData.also { rd ->
                rd.response = it
            }
        }.flatMapObservable {
            // Emits the request data, then completes only after a 400 ms delay
            Observable.merge(
                Observable.just(it),
                Observable.just(Unit)
                    .delay(400L, TimeUnit.MILLISECONDS, scheduler)
                    .ignoreElements()
                    .toObservable<BleRequestsSender.InternalRequestData>()
            )
        }
    }
}
