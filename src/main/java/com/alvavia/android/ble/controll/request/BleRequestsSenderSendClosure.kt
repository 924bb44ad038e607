/*
 * Filters a stream of request data down to items equal to the one request given at construction,
 * compared with equals.
 */
package com.alvavia.android.ble.controll.request

import io.reactivex.functions.Predicate

internal class BleRequestsSenderSendClosure(
    private val request: BleRequestsSender.InternalRequestData
) : Predicate<BleRequestsSender.InternalRequestData> {

    override fun test(it: BleRequestsSender.InternalRequestData): Boolean {
        return it == request
    }
}
