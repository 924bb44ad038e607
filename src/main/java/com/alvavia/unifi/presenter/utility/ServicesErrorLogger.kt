/*
 * Logs a failure in fetching or parsing the proxy services list.
 */
package com.alvavia.unifi.presenter.utility

import io.reactivex.functions.Consumer

class ServicesErrorLogger(private val parent: CloudKeyBleHelperGetServicesClosure) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Log.e(parent.owner.TAG, "Get ProxyService error, message = " + t)
    }
}
