/*
 * Calls onDeviceConnected(true) on the owner's mCloudKeyBleUtility. The call happens whatever the
 * infos contain, even when the array is empty.
 */
package com.alvavia.unifi.presenter.utility

import com.alvavia.unifi.presenter.utility.CloudKeyBleHelper.SystemInfo

import io.reactivex.functions.Consumer

class CloudKeyInfoConnectedNotifier(private val parent: CloudKeyBleHelperGetCloudKeyInfoClosure) : Consumer<Array<SystemInfo>> {
    override fun accept(infos: Array<SystemInfo>) {
        parent.owner.mCloudKeyBleUtility.onDeviceConnected(true)
    }
}
