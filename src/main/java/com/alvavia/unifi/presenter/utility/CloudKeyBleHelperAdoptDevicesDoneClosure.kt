/*
 * A Consumer<Unit> whose accept ignores its argument and does nothing.
 */
package com.alvavia.unifi.presenter.utility

import io.reactivex.functions.Consumer

object CloudKeyBleHelperAdoptDevicesDoneClosure : Consumer<Unit>{
    override fun accept(t: Unit) {
    }
}
