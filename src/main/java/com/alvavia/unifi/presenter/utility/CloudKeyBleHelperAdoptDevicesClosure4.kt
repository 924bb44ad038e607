package com.alvavia.unifi.presenter.utility

import io.reactivex.functions.Consumer

object CloudKeyBleHelperAdoptDevicesClosure4 : Consumer<Unit>{
    override fun accept(t: Unit) {
    }
}
