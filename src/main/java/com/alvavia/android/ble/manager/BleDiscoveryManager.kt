/*
 * Turns an RxAndroidBle scan into an Observable of DiscoveredDevice values, each holding what one
 * scan result reported plus handles for connecting later. Every call to getDiscoveryDeviceStream
 * builds its own recovery counter and a single BleConnectionManager, and every device emitted by
 * that stream shares that manager. Scan errors go to BleUtility's recovery routine through
 * retryWhen. The counter is reset on subscribe and on every scan result. Two DiscoveredDevice
 * values are equal whenever their MAC addresses match.
 */
package com.alvavia.android.ble.manager

import android.os.Build
import android.os.ParcelUuid
import android.support.annotation.RequiresApi

import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.scan.ScanSettings
import com.alvavia.android.ble.controll.request.BleRequestsSender
import com.alvavia.android.ble.log.BleLog
import com.alvavia.android.ble.util.BleUtility
import com.alvavia.android.ble.util.BleUtility.Companion.RecoveryCounter

import io.reactivex.Observable

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class BleDiscoveryManager(private val rxBleClient: RxBleClient) {
    companion object {
        private val BLE_SCAN_MODE = ScanSettings.SCAN_MODE_LOW_LATENCY
    }

    @Synchronized
    fun getDiscoveryDeviceStream(): Observable<DiscoveredDevice> {
        // A fresh counter per call keeps separate discovery streams from sharing recovery state,
        // and the resets below start it over once scanning delivers data again.
        val recoveryCounter = RecoveryCounter()
        // One manager per stream, shared by all devices it emits, so connections started from any
        // of them go through the same instance.
        val manager = BleConnectionManager()

        // The scan mode comes from the companion constant, so every discovery stream scans the
        // same way.
        return rxBleClient.scanBleDevices(ScanSettings.Builder().setScanMode(BLE_SCAN_MODE).build())
            .retryWhen { errors ->
                BleUtility.tryToRecoverFromError(
                    this@BleDiscoveryManager.javaClass,
                    errors,
                    recoveryCounter,
                    3,
                    "BLE discovery stream problem"
                )
            }
            .doOnNext { BleUtility.resetRecoveryCounter(recoveryCounter) }
            .doOnSubscribe { BleUtility.resetRecoveryCounter(recoveryCounter) }
            .map { result ->
                DiscoveredDevice(
                    rxBleDevice = result.bleDevice,
                    name = result.bleDevice.name,
                    mac = result.bleDevice.macAddress,
                    rssi = result.rssi,
                    discoveryTime = System.currentTimeMillis(),
                    services = result.scanRecord.serviceUuids,
                    serviceData = result.scanRecord.serviceData,
                    bleConnectionManager = manager
                )
            }
            .doOnNext { device ->
                BleLog.logVerbose(this@BleDiscoveryManager.javaClass, "discovered BLE device: $device")
            }
            .doOnSubscribe {
                BleLog.logInfo(this@BleDiscoveryManager.javaClass, "BLE discovery start")
            }
            .doOnDispose {
                BleLog.logInfo(this@BleDiscoveryManager.javaClass, "BLE discovery stop")
            }
    }

    /**
     * discoveryTime is the wall-clock time in milliseconds taken when the scan result was mapped,
     * not when the radio saw the packet, and it is mutable.
     */
    class DiscoveredDevice(
        val name: String?,
        val mac: String,
        val rssi: Int,
        var discoveryTime: Long,
        val services: List<ParcelUuid>?,
        val serviceData: Map<ParcelUuid?, ByteArray>,
        private val rxBleDevice: RxBleDevice,
        private val bleConnectionManager: BleConnectionManager
    ) {
        /**
         * Connects through the stream's shared manager, which turns the device into a
         * BleRequestsSender.
         */
        fun connectToDevice(): Observable<BleRequestsSender> {
            return bleConnectionManager.connectToBleDevice(rxBleDevice)
        }

        /**
         * Bypasses the manager and returns the raw connection; false asks RxAndroidBle for a
         * direct connection rather than autoConnect.
         */
        fun connectWithoutAuth(): Observable<RxBleConnection> {
            return rxBleDevice.establishConnection(false)
        }

        override fun toString(): String {
            val b = StringBuilder()

            b.append("BLEDiscoveredDevice[")
            // A device that advertises no name prints its MAC inside the brackets instead.
            b.append(name ?: mac)
            b.append(']')

            return b.toString()
        }

        // devices are identified by their MAC address only
        override fun equals(other: Any?): Boolean {
            if (other == null) return false

            // Repeated advertisements from one device compare equal even when rssi, name or time
            // differ, so sets and distinct() collapse them into one entry.
            return if (other is DiscoveredDevice) {
                this.mac == other.mac
            } else {
                false
            }
        }

        /**
         * Hashes the MAC only, matching equals, so equal devices land in the same hash bucket.
         */
        override fun hashCode(): Int {
            return mac.hashCode()
        }
    }
}
