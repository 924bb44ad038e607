/*
 * Joins the parsed services with the sender and token held in the login Pair. The result is the
 * Triple that the cloud-key-info step expects.
 */
package com.alvavia.unifi.presenter.utility

import com.alvavia.android.ble.controll.request.BleRequestsSender
import com.alvavia.android.ble.manager.proxy.ProxyService

import io.reactivex.functions.Function

class ServicesWithAuth(private val data: Pair<BleRequestsSender, String>) : Function<Array<ProxyService>, Triple<BleRequestsSender, Array<ProxyService>, String>> {
    override fun apply(services: Array<ProxyService>): Triple<BleRequestsSender, Array<ProxyService>, String> {
        return Triple(data.first, services, data.second)
    }
}
