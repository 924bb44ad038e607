package com.alvavia.unifi.presenter.utility

import com.alvavia.unifi.presenter.utility.CloudKeyBleHelper.DeviceInfo

import io.reactivex.functions.Consumer

object CloudKeyBleHelperGetDevicesClosure5 : Consumer<Array<DeviceInfo>>{
    override fun accept(t: Array<DeviceInfo>) {
    }
}
