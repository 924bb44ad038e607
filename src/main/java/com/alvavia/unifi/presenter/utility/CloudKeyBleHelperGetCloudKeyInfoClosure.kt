/*
 * The third step of the chain takes the Triple from the services step, which holds the sender, the
 * proxy services and the auth token, and asks for the cloud key's system info. The request is a
 * POST whose body names a sub-path and an inner "GET" method. The reply is parsed by
 * SystemInfoParser. The chain then stores the "unifi" URL and logs any failure. Once the
 * downstream has the result, it tells the utility that the device is connected.
 */
package com.alvavia.unifi.presenter.utility

import com.google.gson.GsonBuilder
import com.alvavia.android.ble.controll.request.BleRequestsSender
import com.alvavia.android.ble.controll.request.RequestsSender
import com.alvavia.android.ble.manager.proxy.ProxyService
import com.alvavia.unifi.presenter.utility.CloudKeyBleHelper.COMMAND
import com.alvavia.unifi.presenter.utility.CloudKeyBleHelper.GetCloudKeyInfoBody
import com.alvavia.unifi.presenter.utility.CloudKeyBleHelper.SystemInfo

import io.reactivex.Single
import io.reactivex.functions.Function

class CloudKeyBleHelperGetCloudKeyInfoClosure(val owner: CloudKeyBleHelper) : Function<Triple<BleRequestsSender, Array<ProxyService>, String>, Single<Array<SystemInfo>>> {
    override fun apply(data: Triple<BleRequestsSender, Array<ProxyService>, String>): Single<Array<SystemInfo>> {
        // Sends through data.first, the sender carried forward from login, with data.third as the
        // token; data.second is not read here.
        return owner.sendRequest(
                requestsSender = data.first,
                method = RequestsSender.Method.POST,
                path = owner.getPath(COMMAND.GetCloudKeyInfo),
                body = GsonBuilder().create().toJson(GetCloudKeyInfoBody()),
                authToken = data.third,
                bodyPath = owner.getSubPath(COMMAND.GetCloudKeyInfo),
                bodyMethod = "GET")
                .map(SystemInfoParser)
                .doOnSuccess(UrlFromSystemInfoConsumer(this))
                .doOnError(CloudKeyInfoErrorLogger(this))
                .doAfterSuccess(CloudKeyInfoConnectedNotifier(this))
    }
}
