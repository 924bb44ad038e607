package com.alvavia.unifi.presenter.utility

import io.reactivex.functions.Consumer

import kotlin.Unit

/**
 * Internal, so usable only inside this module.
 */
internal object CloudKeyBleHelperSetupDoneClosure : Consumer<Unit> {
    // The emitted value is ignored.
    override fun accept(t: Unit?) {
    }
}
