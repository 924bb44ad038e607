package com.alvavia.android.ble.controll.request

import io.reactivex.functions.Function

internal object BleRequestsSenderResponseClosure
    : Function<BleRequestsSender.InternalRequestData, RequestsSender.Response> {

    /**
     * Maps internal request data to external response (non-null)
     */
    override fun apply(it: BleRequestsSender.InternalRequestData): RequestsSender.Response {
        // Throws NullPointerException when no response is attached, so use this only after the
        // response is set.
        return it.response!!
    }
}
