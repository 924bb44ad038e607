/*
 * Turns a stream of errors into a stream of retry signals, giving up on disconnect-type errors or
 * once a counter supplied by the caller passes a limit. The counter lives outside the stream in a
 * RecoveryCounter, so successive errors share it. resetRecoveryCounter puts it back to 1, the same
 * start value as a new RecoveryCounter.
 */
package com.alvavia.android.ble.util

import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import com.alvavia.android.ble.BleSettings
import com.alvavia.android.ble.log.BleLog
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

class BleUtility private constructor() {

    companion object {

        class BleReconnectException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

        class RecoveryCounter(var counter: Int = 1)

        fun resetRecoveryCounter(recoveryCounter: RecoveryCounter) {
            recoveryCounter.counter = INITIAL_RECOVERY_VALUE
        }

        private const val INITIAL_RECOVERY_VALUE = 1

        fun tryToRecoverFromError(
                clazz: Class<Any>,
                errorStream: Observable<Throwable>,
                recoveryCounter: RecoveryCounter,
                recoveryMaxTryCount: Int,
                message: String,
                retryDisconnection: Boolean = false
        ): Observable<out Any> {
            return errorStream.flatMap {
                // Disconnect-type errors are passed straight on unless retryDisconnection is set.
                // With it set, they count against the limit like any other error.
                if (it is BleReconnectException && !retryDisconnection) {
                    Observable.error(it) // no recovery from BleReconnectException
                } else if (it is BleDisconnectedException && !retryDisconnection) {
                    Observable.error(it) // no recovery from BleDisconnectedException
                } else if (recoveryCounter.counter > recoveryMaxTryCount) {
                    Observable.error(it)
                } else {
                    BleLog.logWarning(clazz, "$message (${it.message})! Try to recover ${recoveryCounter.counter}/${recoveryMaxTryCount}")
                    // The counter is raised before the delayed Unit is emitted, so the count
                    // already includes the attempt being scheduled.
                    recoveryCounter.counter++
                    Observable.just(Unit)
                            .delay(BleSettings.BLE_GLOBAL_RECOVERY_DELAY, TimeUnit.MILLISECONDS)
                }
            }
        }
    }
}
