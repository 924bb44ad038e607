package com.alvavia.android.ble.manager.proxy

/**
 * Model used for mapping JSON response from device which is passed as array of proxy services.
 */
class ProxyService(val host: String,
                   val type: String,
                   val name: String,
                   val id: String)
