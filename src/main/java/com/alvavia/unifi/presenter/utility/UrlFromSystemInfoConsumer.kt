/*
 * Scans every system inside every SystemInfo and copies the url of the one whose id is "unifi"
 * into owner.mUrl.
 */
package com.alvavia.unifi.presenter.utility

import com.alvavia.unifi.presenter.utility.CloudKeyBleHelper.SystemInfo

import io.reactivex.functions.Consumer

/**
 * Store the URL of the "unifi" system from SystemInfo
 */
class UrlFromSystemInfoConsumer(private val parent: CloudKeyBleHelperGetCloudKeyInfoClosure) : Consumer<Array<SystemInfo>> {
    override fun accept(infos: Array<SystemInfo>) {
        for (info in infos) {
            for (system in info.systems) {
                // Each match overwrites mUrl, so with several "unifi" entries the last one wins.
                // With none, mUrl keeps its previous value.
                if ("unifi" == system.id) {
                    parent.owner.mUrl = system.url
                    Log.d(parent.owner.TAG, "url = " + parent.owner.mUrl)
                }
            }
        }
    }
}
