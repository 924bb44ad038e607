/*
 * Logs in to a device through a request sender, then fetches the device's service list and turns
 * each entry into a service manager using a factory supplied by the caller. connectToDeviceService
 * builds one Single chain: it POSTs the credentials as JSON, keeps the auth token from the
 * response header, GETs the services with that token, parses the JSON array into ProxyService
 * objects and collects the managers. ServicesContainer then returns those managers, looked up by
 * their concrete class. No request is sent until the Single is subscribed.
 */
package com.alvavia.android.ble.manager.proxy

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.alvavia.android.ble.controll.request.BleRequestsSender
import com.alvavia.android.ble.controll.request.RequestsSender
import com.alvavia.android.ble.log.BleLog
import com.alvavia.android.ble.manager.service.BleServiceManager
import com.alvavia.android.ble.util.BleUtility
import io.reactivex.Single

/**
 * Authenticating user and discovering device services. Loads the services available on the device
 * and prepares a service manager for each of them.
 */
class BleProxyManager(private val requestsSender: RequestsSender) {
    companion object {
        private const val SERVICES_REQUEST_PATH = "/api/v1/services"
        private const val LOGIN_REQUEST_PATH = "/api/v1/login"
        private const val USERNAME_PARAM_NAME = "username"
        private const val PASSWORD_PARAM_NAME = "password"

        // status codes

        const val SUCCESS_STATUS_CODE = 200
        /**
         * Kept apart from other failures so that a rejected login can be reported with its own
         * exception type.
         */
        private const val ERROR_LOGIN_STATUS_CODE = 403
    }

    /**
     * Login to device and returning list of proxy services, which we can manage on device
     */
    fun connectToDeviceService(serviceManagerPrepareAction: (service: ProxyService, authToken: String, requestsSender: RequestsSender) -> BleServiceManager?,
                               login: String = "ubnt",
                               password: String = "ubnt"): Single<ServicesContainer> {

        // Written by the login step and read by the services request and the factory calls; it
        // stays empty if the login response has no token header.
        var authToken = ""

        return Single.just(requestsSender)
            .doOnSuccess { BleLog.logInfo(javaClass, "Logging-in...") }
            // send login request
            .flatMap {
                val jsonObject = JsonObject().apply {
                    addProperty(USERNAME_PARAM_NAME, login)
                    addProperty(PASSWORD_PARAM_NAME, password)
                }
                it.send(RequestsSender.Method.POST, LOGIN_REQUEST_PATH, BleRequestsSender.Format.JSON, jsonObject.toString(), null)
            }
            .doOnSuccess {
                // login unsuccessful
                if (it.status != SUCCESS_STATUS_CODE) {
                    // Both throws end the Single with an error, so the services request is never
                    // sent.
                    if (it.status == ERROR_LOGIN_STATUS_CODE) {
                        throw BleUtility.Companion.BleReconnectException("Cannot login to device! " + it.body)
                    } else {
                        throw Exception("Problem while login to device! " + it.body)
                    }
                }
                // get auth token from header
                authToken = it.headers?.get("x-auth-token") ?: ""
            }
            .doOnSuccess { BleLog.logInfo(javaClass, "Successfully logged-in") }
            .doOnSuccess { BleLog.logInfo(javaClass, "Loading available services...") }
            // get services from device
            .flatMap {
                // Sends with the token in a header, reusing the same sender that performed the
                // login.
                requestsSender
                    .send(RequestsSender.Method.GET, SERVICES_REQUEST_PATH, BleRequestsSender.Format.JSON, "", mapOf("x-auth-token" to authToken))
                    .map { GsonBuilder().create().fromJson(it.body, Array<ProxyService>::class.java) }
            }
            .doOnSuccess { BleLog.logInfo(javaClass, "Services successfully loaded") }
            .map {
                val serviceManagers = mutableMapOf<Class<out BleServiceManager>, BleServiceManager>()
                for (service in it) {
                    // The factory may return null, and that service is then left out.
                    val serviceManager = serviceManagerPrepareAction(service, authToken, requestsSender)
                    if (null != serviceManager) {
                        // Keyed by the manager's runtime class, so if two services yield managers
                        // of the same class, only the last one is kept.
                        serviceManagers[serviceManager::class.java] = serviceManager
                    }
                }
                return@map ServicesContainer(serviceManagers)
            }
    }

    /**
     * Wrapper helper class for holding list of device packages and providing access to the services.
     */
    class ServicesContainer(private val services: Map<Class<out BleServiceManager>, BleServiceManager>) {
        /**
         * The lookup needs the exact runtime class; asking with a superclass or interface finds
         * nothing and throws IllegalStateException.
         */
        fun <T : BleServiceManager> getService(type: Class<out T>): T {
            // The cast matches because every entry is stored under its own value's class.
            @Suppress("UNCHECKED_CAST")
            return services[type] as T? ?: throw IllegalStateException("Service not available on device: " + type.name)
        }
    }
}
