/*
 * Turns any failure from the request-sender stream into an error single carrying a BleException,
 * so subscribers see one exception type.
 */
package com.alvavia.android.ble.controll.request

import com.polidea.rxandroidble2.exceptions.BleException
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

internal object BleRequestsSenderErrorClosure
    : Function<Throwable, SingleSource<out RequestsSender.Response>> {
    /**
     * Maps response exception to an error single carrying a BLE exception
     */
    override fun apply(it: Throwable): SingleSource<out RequestsSender.Response> {
        // Only an IllegalStateException with exactly this message gets the fixed stream-ended
        // message; every other throwable is wrapped as the cause alone.
        return when {
            (it is IllegalStateException) &&
                    (it.message == "Only a single observer allowed.") ->
                Single.error<RequestsSender.Response>(BleException("Request sender stream already ended!", it))
            else -> Single.error<RequestsSender.Response>(BleException(it))
        }
    }
}
