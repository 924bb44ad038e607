/*
 * Replaces the owner's mProxyServices with the parsed array, then debug-logs each service's host,
 * type, name and id. An empty array is stored as it is and logs nothing.
 */
package com.alvavia.unifi.presenter.utility

import com.alvavia.android.ble.manager.proxy.ProxyService

import io.reactivex.functions.Consumer

class ProxyServicesStorer(private val parent: CloudKeyBleHelperGetServicesClosure) : Consumer<Array<ProxyService>> {
    override fun accept(services: Array<ProxyService>) {
        parent.owner.mProxyServices = services
        for (service in services) {
            Log.d(parent.owner.TAG,
                    "host = " + service.host + ", type = " + service.type + ", name = " + service.name + ", id = " + service.id)
        }
    }
}
