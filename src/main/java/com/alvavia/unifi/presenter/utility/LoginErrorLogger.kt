/*
 * Logs a login failure, including a missing-token failure, under the owner's TAG.
 */
package com.alvavia.unifi.presenter.utility

import io.reactivex.functions.Consumer

class LoginErrorLogger(private val parent: CloudKeyBleHelperLogInClosure) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Log.e(parent.owner.TAG, "log in error, message = " + t)
    }
}
