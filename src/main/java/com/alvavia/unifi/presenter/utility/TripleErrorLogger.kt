/*
 * Sits at the end of the services chain, so it logs every error raised there, including ones
 * already logged upstream.
 */
package com.alvavia.unifi.presenter.utility

import io.reactivex.functions.Consumer

class TripleErrorLogger(private val parent: CloudKeyBleHelperGetServicesClosure) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Log.e(parent.owner.TAG, "Triple data (BleRequestSender, Array<ProxyService>, String) error, message = " + t)
    }
}
