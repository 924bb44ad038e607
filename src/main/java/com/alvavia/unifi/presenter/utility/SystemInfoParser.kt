/*
 * The body must be a JSON object with a "data" entry; a missing key makes getString throw a
 * JSONException. The text of that entry is then parsed by Gson as an array of SystemInfo. Any
 * exception thrown here fails the enclosing map.
 */
package com.alvavia.unifi.presenter.utility

import com.google.gson.GsonBuilder
import com.alvavia.android.ble.manager.service.BleServiceManager
import com.alvavia.unifi.presenter.utility.CloudKeyBleHelper.SystemInfo

import io.reactivex.functions.Function

import org.json.JSONObject

object SystemInfoParser : Function<BleServiceManager.ServiceResponse, Array<SystemInfo>> {
    override fun apply(response: BleServiceManager.ServiceResponse): Array<SystemInfo> {
        val jsonObject = JSONObject(response.body)
        val data = jsonObject.getString("data")

        val gson = GsonBuilder().create()
        return gson.fromJson(data, Array<SystemInfo>::class.java)
    }
}
