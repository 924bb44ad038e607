/*
 * The second step takes the (sender, auth token) Pair that login produces and fetches the proxy
 * services list. The token goes in the x-auth-token header. The parsed services are stored on the
 * owner and logged. They are then packed with the sender and token into the Triple that
 * CloudKeyBleHelperGetCloudKeyInfoClosure consumes.
 */
package com.alvavia.unifi.presenter.utility

import com.google.gson.GsonBuilder
import com.alvavia.android.ble.BleSettings
import com.alvavia.android.ble.controll.request.BleRequestsSender
import com.alvavia.android.ble.controll.request.RequestsSender
import com.alvavia.android.ble.manager.proxy.ProxyService
import com.alvavia.unifi.presenter.utility.CloudKeyBleHelper.COMMAND
import com.alvavia.unifi.presenter.utility.CloudKeyBleHelper.GetServicesBody

import io.reactivex.Single
import io.reactivex.functions.Function

// step 2
class CloudKeyBleHelperGetServicesClosure(val owner: CloudKeyBleHelper) : Function<Pair<BleRequestsSender, String>, Single<Triple<BleRequestsSender, Array<ProxyService>, String>>> {

    override fun apply(data: Pair<BleRequestsSender, String>): Single<Triple<BleRequestsSender, Array<ProxyService>, String>> {
        // Sends through owner.mBleRequestsSender, not data.first. The JSON body is encoded to
        // bytes with BLE_DATA_CHARSET.
        return owner.mBleRequestsSender.send(
                RequestsSender.Method.GET,
                owner.getPath(COMMAND.GetServices),
                BleRequestsSender.Format.JSON,
                GsonBuilder().create().toJson(GetServicesBody()).toByteArray(BleSettings.BLE_DATA_CHARSET),
                mapOf(Pair("x-auth-token", data.second)))
                .map(ServicesResponseParser)
                .doOnSuccess(ProxyServicesStorer(this))
                .doOnError(ServicesErrorLogger(this))
                .map(ServicesWithAuth(data))
                .doOnError(TripleErrorLogger(this))
    }
}
