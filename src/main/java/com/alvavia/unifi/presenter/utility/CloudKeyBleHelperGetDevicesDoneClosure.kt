/*
 * A Consumer for an array of DeviceInfo whose accept ignores the array and does nothing.
 */
package com.alvavia.unifi.presenter.utility

import com.alvavia.unifi.presenter.utility.CloudKeyBleHelper.DeviceInfo

import io.reactivex.functions.Consumer

object CloudKeyBleHelperGetDevicesDoneClosure : Consumer<Array<DeviceInfo>>{
    override fun accept(t: Array<DeviceInfo>) {
    }
}
