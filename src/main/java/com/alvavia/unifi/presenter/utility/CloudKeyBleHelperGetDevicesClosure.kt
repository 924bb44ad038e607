/*
 * Gson turns the body of a ServiceResponse into an array of DeviceInfo. Inside an RxJava map, a
 * JSON parse exception thrown here becomes the stream's error signal.
 */
package com.alvavia.unifi.presenter.utility

import com.google.gson.GsonBuilder
import com.alvavia.android.ble.manager.service.BleServiceManager
import com.alvavia.unifi.presenter.utility.CloudKeyBleHelper.DeviceInfo

import io.reactivex.functions.Function

object CloudKeyBleHelperGetDevicesClosure : Function<BleServiceManager.ServiceResponse, Array<DeviceInfo>> {
    override fun apply(response: BleServiceManager.ServiceResponse): Array<DeviceInfo> {
        return GsonBuilder().create().fromJson<Array<DeviceInfo>>(response.body, Array<DeviceInfo>::class.java)
    }
}
