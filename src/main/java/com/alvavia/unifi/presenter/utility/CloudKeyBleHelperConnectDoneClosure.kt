/*
 * A Consumer for an array of SystemInfo whose accept ignores the array and does nothing.
 */
package com.alvavia.unifi.presenter.utility

import com.alvavia.unifi.presenter.utility.CloudKeyBleHelper.SystemInfo

import io.reactivex.functions.Consumer

object CloudKeyBleHelperConnectDoneClosure : Consumer<Array<SystemInfo>>{
    override fun accept(t: Array<SystemInfo>) {
    }
}
