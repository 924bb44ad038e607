/*
 * Builds an authenticated JSON request that is fired whenever an upstream value arrives.
 */
package com.alvavia.unifi.presenter.utility

import com.alvavia.android.ble.controll.request.BleRequestsSender
import com.alvavia.android.ble.controll.request.RequestsSender

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

/**
 * Every argument is fixed at construction, so each apply sends an identical request.
 */
internal class CloudKeyBleHelperSendRequestClosure(private val requestsSender: BleRequestsSender, private val method: RequestsSender.Method, private val path: String, private val payload: String, private val authToken: String) : Function<Any, SingleSource<out RequestsSender.Response>> {

    /**
     * The upstream value t is ignored. It only triggers the send, for use in a flatMap.
     */
    override fun apply(t: Any): Single<RequestsSender.Response> {
        return requestsSender.send(
                method,
                path,
                BleRequestsSender.Format.JSON,
                payload,
                mapOf(Pair("x-auth-token", authToken)))
    }

}
