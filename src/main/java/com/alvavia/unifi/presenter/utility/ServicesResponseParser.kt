/*
 * Gson parses the response body as a JSON array of ProxyService. A malformed body throws, and the
 * enclosing map reports that as the stream's error.
 */
package com.alvavia.unifi.presenter.utility

import com.google.gson.GsonBuilder
import com.alvavia.android.ble.controll.request.RequestsSender
import com.alvavia.android.ble.manager.proxy.ProxyService

import io.reactivex.functions.Function

object ServicesResponseParser : Function<RequestsSender.Response, Array<ProxyService>> {
    override fun apply(response: RequestsSender.Response): Array<ProxyService> {
        return GsonBuilder().create().fromJson<Array<ProxyService>>(response.body, Array<ProxyService>::class.java)
    }
}
