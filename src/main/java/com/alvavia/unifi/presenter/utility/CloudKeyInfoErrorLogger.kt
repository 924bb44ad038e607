/*
 * Logs a failed cloud-key-info request. The message carries owner.mCloudServiceId as it stands
 * when the error occurs.
 */
package com.alvavia.unifi.presenter.utility

import io.reactivex.functions.Consumer

class CloudKeyInfoErrorLogger(private val parent: CloudKeyBleHelperGetCloudKeyInfoClosure) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Log.e(parent.owner.TAG,
                "sendServiceRequest services/" + parent.owner.mCloudServiceId + "/proxy/ error, message = " + t)
    }
}
