/*
 * Sends a service request as a JSON envelope, posted to a per-service proxy path through a
 * RequestsSender, then unwraps the reply. sendServiceRequest encodes the parameters with an
 * ApiEncoding, turns them into JSON and Base64 in the BLE charset, and packs method, path, headers
 * and body into a ServiceRequestPayload. The reply is parsed into a ServiceResponse with a
 * Base64-decoded body. Any set-cookie values are kept in an instance-wide map and sent back in the
 * Cookies header of later requests.
 */
package com.alvavia.android.ble.manager.service

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.alvavia.android.ble.BleSettings
import com.alvavia.android.ble.controll.request.BleRequestsSender
import com.alvavia.android.ble.controll.request.RequestsSender
import com.alvavia.android.ble.log.BleLog
import com.alvavia.android.ble.manager.proxy.ProxyService
import io.reactivex.Single

abstract class BleServiceManager(
        private val authToken: String,
        private val requestsSender: RequestsSender,
        private val proxyService: ProxyService
) {

    /**
     * Cookie name to value, written by saveCookies and read by loadCookies; a repeated name
     * overwrites the earlier value.
     */
    private val cookies = mutableMapOf<String, String>()

    private val gson: Gson = GsonBuilder()
            .disableHtmlEscaping()
            .create()

    /**
     * Lazy, so proxyService.id is read on the first request rather than at construction; an id of
     * abc gives /api/v1/services/abc/proxy/.
     */
    private val proxyPath: String by lazy {
        PROXY_PATH.replace(PROXY_PATH_SERVICE_PLACEHOLDER, proxyService.id)
    }

    protected fun sendServiceRequest(method: RequestsSender.Method, path: String, parameters: Any?, apiEncoding: ApiEncoding): Single<ServiceResponse> {
        // With JSON encoding the path passes through unchanged, and null parameters become an
        // empty map, so the body JSON is {}.
        val (encodedPath, encodedParameters) = apiEncoding.encodeAction(path, parameters)
        val bodyJson = gson.toJson(encodedParameters)
        val bodyBase64 = Base64.encodeToString(bodyJson.toByteArray(charset = BleSettings.BLE_DATA_CHARSET), Base64.NO_WRAP)
        val headers = mapOf(
                CONTENT_TYPE_HEADER_NAME to CONTENT_TYPE_VALUE,
                COOKIES_HEADER_NAME to loadCookies()
        )
        // The cookie header is built when this method is called, not when the returned Single is
        // subscribed, so later cookie updates are not included.
        val payload = gson.toJson(
                ServiceRequestPayload(
                        method = method.methodName,
                        path = encodedPath,
                        headers = headers,
                        body = bodyBase64
                )
        )
        // Starting from a dummy value defers the logging and sending until subscription, and each
        // subscription sends the same payload again.
        return Single.just(Any())
                .doOnSuccess { BleLog.logInfo(this::class.java, "Sending BLE SERVICE request: $method [$path]") }
                .doOnSuccess { BleLog.logDebug(this::class.java, "BLE SERVICE request headers: $headers") }
                .doOnSuccess { BleLog.logDebug(this::class.java, "BLE SERVICE request body: $bodyJson") }
                .flatMap {
                    // The outer request is always a JSON POST to the proxy carrying the auth
                    // token; the caller's method and path travel inside the payload.
                    requestsSender.send(
                            RequestsSender.Method.POST,
                            proxyPath,
                            BleRequestsSender.Format.JSON,
                            payload,
                            mapOf(
                                    "x-auth-token" to authToken
                            )
                    )
                }
                .map(this::prepareServiceResponse)
                .doOnSuccess(this::saveCookies)
                .doOnSuccess { response -> BleLog.logInfo(this::class.java, "BLE SERVICE request complete: $method [$path] -> ${response.status}") }
                .doOnSuccess { response -> BleLog.logDebug(this::class.java, "BLE SERVICE request headers: ${response.headers}") }
                .doOnSuccess { response -> BleLog.logDebug(this::class.java, "BLE SERVICE request body: ${response.body}") }
                .doOnError { throwable ->
                    BleLog.logWarning(this::class.java, "Cannot process BLE SERVICE request! (${throwable.message})")
                }
    }

    /**
     * Fields missing from the reply JSON keep the ServiceResponse defaults, so status can stay -1.
     */
    private fun prepareServiceResponse(response: RequestsSender.Response): ServiceResponse =
            gson.fromJson(response.body, ServiceResponse::class.java)
                    .let {
                        val status = it.status
                        val headers = it.headers
                        val body = String(
                                bytes = Base64.decode(it.body, Base64.NO_WRAP),
                                charset = BleSettings.BLE_DATA_CHARSET
                        )
                        ServiceResponse(
                                status = status,
                                headers = headers,
                                body = body
                        )
                    }

    /**
     * Each string under set-cookie is split on ';' and each part on '='; only parts with exactly
     * two pieces are stored. For "a=1; Path=/" this stores a=1 and " Path"=/ with its leading
     * space, while "b=x=y" is dropped. Any element that is not a string triggers the warning.
     */
    private fun saveCookies(serviceResponse: ServiceResponse) {
        (serviceResponse.headers?.get(SET_COOKIE_KEY) as? List<*>)
                ?.let { cookiesList ->
                    var hasProblem = false
                    cookiesList.forEach {
                        (it as? String)
                                ?.split(COOKIE_OUT_DELIMITER)
                                ?.forEach { cookie ->
                                    cookie.split(COOKIE_IN_DELIMITER)
                                            .takeIf { c -> c.count() == 2 }
                                            ?.let { l -> cookies.put(l[0], l[1]) }
                                }
                                ?: run { hasProblem = true }
                    }
                    if (hasProblem) {
                        BleLog.logWarning(this::class.java, "Problem while processing cookies: $cookiesList")
                    }
                }
    }

    /**
     * Entries are joined as a=1; b=2; with no cookies the header value is an empty string.
     */
    private fun loadCookies(): String =
            cookies.map { "${it.key}$COOKIE_IN_DELIMITER${it.value}" }.joinToString("; ")

    /**
     * Each constant maps a path and parameters to the path and object placed in the payload.
     */
    enum class ApiEncoding(val encodeAction: (String, Any?) -> Pair<String, Any>) {

        JSON({ path, params -> path to (params ?: emptyMap<String, String>()) }),
        URL({ _, _ -> TODO("Not implemented yet") })

    }

    private class ServiceRequestPayload(
            val method: String,
            val path: String,
            val headers: Map<String, String>,
            val body: String
    )

    class ServiceResponse(
            var status: Int = -1,
            var headers: Map<String, Any>? = null,
            var body: String? = null
    )

    companion object {

        private const val PROXY_PATH = "/api/v1/services/[service]/proxy/"
        private const val PROXY_PATH_SERVICE_PLACEHOLDER = "[service]"

        private const val CONTENT_TYPE_HEADER_NAME = "Content-Type"
        private const val CONTENT_TYPE_VALUE = "application/json;charset=utf-8"

        private const val COOKIES_HEADER_NAME = "Cookies"
        private const val COOKIE_OUT_DELIMITER = ';'
        private const val COOKIE_IN_DELIMITER = '='

        private const val SET_COOKIE_KEY = "set-cookie"

    }

}
