/*
 * Opens a BLE connection and turns it into a stream that emits a ready BleRequestsSender. Before
 * that it negotiates the MTU, requests high connection priority, enables notifications and
 * authenticates. Connection, outgoing and incoming work each run on their own single-thread
 * scheduler, so work of one kind runs in order. One InputDataProcessor is fed by the notification
 * stream and shared by the authenticator and the sender, so notifications are subscribed before
 * authentication starts. Failures resubscribe the whole chain through retryWhen, and a global
 * RxJava handler only logs undeliverable BLE errors.
 */
package com.alvavia.android.ble.manager

import android.bluetooth.BluetoothGatt.CONNECTION_PRIORITY_HIGH
import android.os.Build
import android.support.annotation.RequiresApi
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.exceptions.BleException
import com.alvavia.android.ble.BleAccessSettings
import com.alvavia.android.ble.authentication.BLEAuthenticator
import com.alvavia.android.ble.controll.processor.InputDataProcessor
import com.alvavia.android.ble.controll.processor.OutputDataProcessor
import com.alvavia.android.ble.controll.request.BleRequestsSender
import com.alvavia.android.ble.log.BleLog.Companion.logDebug
import com.alvavia.android.ble.log.BleLog.Companion.logInfo
import com.alvavia.android.ble.log.BleLog.Companion.logWarning
import com.alvavia.android.ble.util.BleUtility
import com.alvavia.android.ble.util.BleUtility.Companion.BleReconnectException
import com.alvavia.android.ble.util.BleUtility.Companion.resetRecoveryCounter
import com.alvavia.android.ble.util.BleUtility.Companion.tryToRecoverFromError
import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class BleConnectionManager {

    /**
     * Each scheduler wraps its own single-thread executor, so steps queued on it run one at a
     * time.
     */
    private val schedulerConnection = Schedulers.from(Executors.newSingleThreadExecutor())
    private val schedulerOutgoing = Schedulers.from(Executors.newSingleThreadExecutor())
    private val schedulerIngoing = Schedulers.from(Executors.newSingleThreadExecutor())

    /**
     * The lock covers only building the chain; the connection itself starts when the returned
     * observable is subscribed.
     */
    @Synchronized
    fun connectToBleDevice(rxBleDevice: RxBleDevice): Observable<BleRequestsSender> {
        // One counter is created per call and shared by every retry of this stream, and it is
        // reset each time a sender is emitted.
        val recoveryCounter = BleUtility.Companion.RecoveryCounter()
       return  rxBleDevice.establishConnection(false)
               .subscribeOn(schedulerConnection)
               .unsubscribeOn(schedulerConnection)
               .observeOn(schedulerConnection)
               .doOnSubscribe {
                   logInfo(javaClass, "Connecting to BLE device: " + rxBleDevice.name + " [" + rxBleDevice.macAddress + "]")
               }
               .doFinally {
                   logInfo(javaClass, "Disconnected from BLE device: " + rxBleDevice.name + " [" + rxBleDevice.macAddress + "]")
               }

               .doOnNext {
                   logInfo(javaClass, "Successfully connected to BLE device: " + rxBleDevice.name + " [" + rxBleDevice.macAddress + "]")
               }
               .delay(200, TimeUnit.MILLISECONDS, schedulerConnection)
               .doOnNext {
                   logInfo(javaClass, "Setting BLE MTU...")
               }
               .flatMapSingle { rxBleConnection ->
                   rxBleConnection.requestMtu(517).map { Pair(rxBleConnection, InputDataProcessor(BleAccessSettings.PUBLIC_KEY, it - 3)) }
               }
               .doOnNext {
                   // The payload size is the granted MTU minus the three-byte ATT header, so a
                   // granted 517 gives 514 and a device that grants only 23 gives 20.
                   logInfo(javaClass, "BLE MTU set to: ${it.first.mtu} with payload size: ${it.second.payloadSize}")
               }
               .doOnNext {
                   // The pair is passed on only after the Completable from the priority request
                   // completes, so a failed request sends the error to retryWhen.
                   logDebug(javaClass, "Setting BLE connection priority...")
               }
               .flatMap { pair ->
                   pair.first.requestConnectionPriority(CONNECTION_PRIORITY_HIGH, 1000L, TimeUnit.MILLISECONDS).andThen(Observable.just(pair))
               }
               .doOnNext {
                   logDebug(javaClass, "BLE connection priority successfully set")
               }

               .flatMap { pair ->

                   val rxBleConnection = pair.first
                   // This processor instance is the one that receives notification bytes and that
                   // the authenticator and sender later read from.
                   val inputDataProcessor = pair.second

                   rxBleConnection.setupNotification(BleAccessSettings.SERVICE_READ_CHARACTERISTIC)
                           .doOnSubscribe {
                               logDebug(javaClass, "Preparing BLE notification...")
                           }
                           .doOnNext {
                               logDebug(javaClass, "BLE notification ready")
                           }

                           .flatMap { notificationObservable ->
                               notificationObservable.observeOn(schedulerIngoing)
                                       .doOnNext {
                                           // Notification bytes are handled on the incoming
                                           // scheduler. ignoreElements drops them from the stream,
                                           // and startWith(Unit) leaves one item that starts
                                           // authentication once, 200 ms later, while the
                                           // subscription keeps feeding the processor.
                                           inputDataProcessor.insertNewInputData(it)
                                       }
                                       .ignoreElements()
                                       .toObservable<Unit>()
                                       .startWith(Unit)
                                       .delay(200, TimeUnit.MILLISECONDS, schedulerConnection)
                                       .doOnNext {
                                           logInfo(javaClass, "Authenticating device: " + rxBleDevice.name + " [" + rxBleDevice.macAddress + "]")
                                       }
                                       .flatMap {

                                           val outputDataProcessor = OutputDataProcessor(rxBleConnection)

                                           // The authenticator reads replies through the input
                                           // processor and writes requests through the output
                                           // processor over the same connection.
                                           val authenticator = BLEAuthenticator(inputDataProcessor, outputDataProcessor)

                                           authenticator.authenticateAndPrepareSharedKey()
                                                   .doOnSuccess {
                                                       logInfo(javaClass, "Successfully authenticated device: " + rxBleDevice.name + " [" + rxBleDevice.macAddress + "]")
                                                   }
                                                   .flatMapObservable {
                                                       // All ready! Lets party!
                                                       val payloadSize = it.second.toInt()
                                                       // The first part of the result is the key and the
                                                       // second part is converted to the payload size. The
                                                       // key is set on the input processor before the
                                                       // sender is built, so both hold the same key.
                                                       inputDataProcessor.key = it.first
                                                       val requestsSender = BleRequestsSender(payloadSize, inputDataProcessor, outputDataProcessor, it.first, schedulerOutgoing)
                                                       // The dispatch Completable emits no items, so the
                                                       // merge emits the sender once. An error from
                                                       // dispatch still flows down the chain to retryWhen.
                                                       Observable.merge(
                                                               requestsSender.handleRequestsDispatch().toObservable<BleRequestsSender>(),
                                                               Observable.just(requestsSender)
                                                       )
                                                   }
                                       }
                                       .doOnNext {
                                           // Resetting here means later failures count from zero
                                           // once a connection has fully succeeded.
                                           resetRecoveryCounter(recoveryCounter)
                                       }

                           }
               }
               .retryWhen {
                   // Whenever the returned observable emits, retryWhen resubscribes the whole
                   // chain, starting again from establishConnection; the counter and the limit of
                   // 3 are passed along with each error.
                   tryToRecoverFromError(javaClass, it, recoveryCounter, 3, "BLE connection stream problem", true)
               }
    }

    /**
     * Every new instance installs a handler that wraps whichever handler was registered before it.
     */
    init {
        registerGlobalErrorHandler()
    }

    private fun registerGlobalErrorHandler() {
        // The previous handler is kept so that errors unrelated to BLE still reach it.
        val originalErrorHandler = RxJavaPlugins.getErrorHandler()
        RxJavaPlugins.setErrorHandler { throwable ->
            if (throwable.cause != null
                    && ((throwable.cause is BleException) || (throwable.cause is BleReconnectException))
            ) {
                logWarning(javaClass, "Spotted exception from BLE device: " + throwable.message)
            } else if (originalErrorHandler != null) {
                originalErrorHandler.accept(throwable)
            } else {
                throw throwable
            }
        }
    }

}
