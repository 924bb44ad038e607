/*
 * Publishes the phone's Bluetooth readiness as a shared Observable of BLEStateContainer and hands
 * out one process-wide instance through getInstance. The stream emits the client's current state
 * first, then each change, maps RxAndroidBle states onto BLEState, and attaches a new
 * BleDiscoveryManager only when the state is ready. Errors go through BleUtility's recovery
 * routine via retryWhen. replay(1).refCount() lets subscribers share one upstream subscription,
 * and each new subscriber receives the latest state. Creating the class also routes RxAndroidBle's
 * own logging into BleLog.
 */
package com.alvavia.android.ble.manager

import android.content.Context
import android.os.Build
import android.support.annotation.RequiresApi

import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.internal.RxBleLog
import com.alvavia.android.ble.log.BleLog
import com.alvavia.android.ble.util.BleUtility
import com.alvavia.android.ble.util.BleUtility.Companion.RecoveryCounter

import io.reactivex.Observable
import io.reactivex.ObservableSource

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class BleStateManager(context: Context) {
    /**
     * Init blocks and property initializers run in declaration order, so logging is set up before
     * the client below is created.
     */
    init {
        // configure RxAndroidBle logging
        RxBleLog.setLogLevel(android.util.Log.VERBOSE)
        RxBleLog.setLogger { _, tag, msg -> BleLog.logMessage(android.util.Log.VERBOSE, tag, msg) }
    }

    private val rxBleClient: RxBleClient =
        RxBleClient.create(context)

    /**
     * Each call builds a separate chain, so replay sharing holds only among subscribers of one
     * returned Observable, not across calls.
     */
    @Synchronized
    fun getBleStateStream(): Observable<BLEStateContainer> {
        val recoveryCounter = RecoveryCounter()

        return rxBleClient.observeStateChanges()
            // emit the current state first, then only the changes
            .startWith(ObservableSource<RxBleClient.State> { observer ->
                observer.onNext(rxBleClient.state)
                // startWith subscribes to the change stream only after this source completes, so
                // without onComplete no state changes would ever arrive.
                observer.onComplete()
            })
            .map { state -> BLEDeviceStateMapping.values().find { it.rxBleClientState == state }?.state ?: BLEState.UNKNOWN }
            .map { state ->
                BLEStateContainer(
                    bleState = state,
                    bleDiscoveryManager = if (state.ready) BleDiscoveryManager(rxBleClient) else null
                )
            }
            .retryWhen { errors ->
                BleUtility.tryToRecoverFromError(this@BleStateManager.javaClass, errors, recoveryCounter, 3, "BLE state stream problem")
            }
            .doOnNext { BleUtility.resetRecoveryCounter(recoveryCounter) }
            .doOnSubscribe { BleUtility.resetRecoveryCounter(recoveryCounter) }
            .doOnNext { container ->
                BleLog.logInfo(this@BleStateManager.javaClass, "new BLE state: ${container.bleState.name}")
            }
            .doOnSubscribe {
                BleLog.logInfo(this@BleStateManager.javaClass, "BLE state watcher start")
            }
            .doOnDispose {
                BleLog.logInfo(this@BleStateManager.javaClass, "BLE state watcher stop")
            }
            // share the last known state between all subscribers
            .replay(1).refCount()
    }

    /**
     * Holds one state snapshot, and its discovery manager exists only when that state was ready.
     */
    class BLEStateContainer(
        val bleState: BLEState,
        private val bleDiscoveryManager: BleDiscoveryManager? = null
    ) {

        /**
         * Returns an empty Observable that completes at once when Bluetooth was not ready, so
         * callers never deal with null.
         */
        fun getDiscoveredDeviceStream(): Observable<BleDiscoveryManager.DiscoveredDevice> {
            return bleDiscoveryManager?.getDiscoveryDeviceStream() ?: Observable.empty()
        }
    }

    /**
     * READY is the only state with ready set to true, and only it yields a discovery manager.
     */
    enum class BLEState(val ready: Boolean) {
        IDLE(false),
        BLUETOOTH_NOT_AVAILABLE(false),
        LOCATION_PERMISSION_NOT_GRANTED(false),
        BLUETOOTH_NOT_ENABLED(false),
        LOCATION_SERVICES_NOT_ENABLED(false),
        READY(true),
        UNKNOWN(false)
    }

    /**
     * Each client state is looked up by rxBleClientState, and any client state with no entry here
     * becomes BLEState.UNKNOWN.
     */
    private enum class BLEDeviceStateMapping(
        val state: BLEState,
        val rxBleClientState: RxBleClient.State? = null
    ) {
        BLUETOOTH_NOT_AVAILABLE(
            state = BLEState.BLUETOOTH_NOT_AVAILABLE,
            rxBleClientState = RxBleClient.State.BLUETOOTH_NOT_AVAILABLE
        ),

        LOCATION_PERMISSION_NOT_GRANTED(
            state = BLEState.LOCATION_PERMISSION_NOT_GRANTED,
            rxBleClientState = RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED
        ),

        BLUETOOTH_NOT_ENABLED(
            state = BLEState.BLUETOOTH_NOT_ENABLED,
            rxBleClientState = RxBleClient.State.BLUETOOTH_NOT_ENABLED
        ),

        LOCATION_SERVICES_NOT_ENABLED(
            state = BLEState.LOCATION_SERVICES_NOT_ENABLED,
            rxBleClientState = RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED
        ),

        READY(
            state = BLEState.READY,
            rxBleClientState = RxBleClient.State.READY
        )
    }

    companion object {
        /**
         * Volatile so the unsynchronized first read in getInstance sees a fully published
         * instance.
         */
        @Volatile
        private var INSTANCE: BleStateManager? = null

        /**
         * Double-checked locking: the second check inside the lock stops two threads from both
         * creating an instance, and once one exists the context argument is ignored.
         */
        fun getInstance(context: Context): BleStateManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    BleLog.logVerbose(this@Companion.javaClass, "Creating BleStateManager instance")
                    // The instance is stored before being returned, so later calls take the
                    // lock-free path.
                    BleStateManager(context).also { INSTANCE = it }
                }
            }
    }
}
