/*
 * Turns the login reply into the (sender, token) Pair and records the token on the owner.
 */
package com.alvavia.unifi.presenter.utility

import com.alvavia.android.ble.controll.request.BleRequestsSender
import com.alvavia.android.ble.controll.request.RequestsSender

import io.reactivex.functions.Function

class LoginResponseToAuthToken(private val parent: CloudKeyBleHelperLogInClosure) : Function<RequestsSender.Response, Pair<BleRequestsSender, String>> {
    override fun apply(response: RequestsSender.Response): Pair<BleRequestsSender, String> {
        // The token is written even when it is null, so a failed login clears any earlier token.
        // If headers is null, the token is null too.
        parent.owner.mAuthToken = response.headers?.get("x-auth-token")
        // Only whether a token arrived is logged, never its value.
        Log.d(parent.owner.TAG, "mAuthToken received = " + (parent.owner.mAuthToken != null))
        if (parent.owner.mAuthToken == null) {
            throw RuntimeException("mAuthToken is null")
        } else {
            // mAuthToken is a mutable property that cannot be smart-cast, hence the !! after the
            // null check.
            return Pair(parent.owner.mBleRequestsSender, parent.owner.mAuthToken!!)
        }
    }
}
