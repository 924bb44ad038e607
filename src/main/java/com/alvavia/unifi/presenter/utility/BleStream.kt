/*
 * Subscribes on the io scheduler to the BLE state stream. For each state container that stream
 * emits, it passes the container's discovered-device stream to BleManager. Errors are only logged,
 * and they end the subscription.
 */
package com.alvavia.unifi.presenter.utility

import android.content.Context
import android.util.Log
import com.alvavia.android.ble.manager.BleDiscoveryManager
import com.alvavia.android.ble.manager.BleStateManager
import com.alvavia.unifi.presenter.service.BleManager
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class BleStream(var context: Context, var bleManager: BleManager) {
    private val TAG = "BleStream"
    private var mContext = context
    private var mBleManager = bleManager
    private lateinit var mDiscoveredDevice: Observable<BleDiscoveryManager.DiscoveredDevice>
    private var mScanDisposable: Disposable? = null

    fun scan() {
        // Disposing the earlier subscription first keeps repeated scan() calls from leaving
        // several state subscriptions running.
        mScanDisposable?.dispose()
        mScanDisposable = BleStateManager.getInstance(mContext).getBleStateStream()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnNext(Consumer { stateContainer ->
                    mDiscoveredDevice = stateContainer.getDiscoveredDeviceStream()
                    // The field is overwritten on each state emission, so BleManager receives a
                    // new stream each time.
                    mBleManager.onBleStreamObservableGotten(mDiscoveredDevice)
                })
                .subscribe({ }
                ) { throwable -> Log.e(TAG, "scan() error, message = $throwable") }
    }
}
