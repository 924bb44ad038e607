/*
 * The first step logs in with the stored username and password and turns the reply into the
 * (sender, auth token) Pair. CloudKeyBleHelperGetServicesClosure takes that Pair as its input.
 */
package com.alvavia.unifi.presenter.utility

import com.google.gson.GsonBuilder
import com.alvavia.android.ble.BleSettings
import com.alvavia.android.ble.controll.request.BleRequestsSender
import com.alvavia.android.ble.controll.request.RequestsSender
import com.alvavia.unifi.presenter.utility.CloudKeyBleHelper.COMMAND
import com.alvavia.unifi.presenter.utility.CloudKeyBleHelper.LoginBody

import io.reactivex.Single
import io.reactivex.functions.Function

// step 1
class CloudKeyBleHelperLogInClosure(val owner: CloudKeyBleHelper, val username: String,
                    val password: String) : Function<BleRequestsSender, Single<Pair<BleRequestsSender, String>>> {

    /**
     * The incoming sender t is not used. The request always goes through owner.mBleRequestsSender.
     */
    override fun apply(t: BleRequestsSender): Single<Pair<BleRequestsSender, String>> {
        return owner.mBleRequestsSender.send(
                RequestsSender.Method.POST,
                owner.getPath(COMMAND.Login),
                BleRequestsSender.Format.JSON,
                GsonBuilder().create().toJson(LoginBody(username, password)).toByteArray(BleSettings.BLE_DATA_CHARSET),
                emptyMap())
                .map (LoginResponseToAuthToken(this))
                .doOnError(LoginErrorLogger(this))

    }

}
