package com.alvavia.android.ble.controll.request

import io.reactivex.functions.Function

internal object BleRequestsSenderSendClosure2
    : Function<BleRequestsSender.InternalRequestData, RequestsSender.Response> {

    /**
     * Maps internal request data to external response (non-null)
     */
    override fun apply(it: BleRequestsSender.InternalRequestData): RequestsSender.Response {
        return it.response!!
    }
}
