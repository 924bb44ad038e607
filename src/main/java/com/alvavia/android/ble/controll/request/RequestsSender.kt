/*
 * Declares a transport-agnostic contract for sending HTTP-style requests, where every send variant
 * yields an RxJava Single that emits one Response. Requests carry a method, path, format and
 * optional headers and body.
 */
package com.alvavia.android.ble.controll.request

import io.reactivex.Single

abstract class RequestsSender {

    abstract fun send(request: Request): Single<Response>

    /**
     * The String and ByteArray body overloads differ only in body type, and either body or headers
     * may be null.
     */
    abstract fun send(method: Method, path: String, format: BleRequestsSender.Format, body: String?, headers: Map<String, String>?): Single<Response>

    abstract fun send(method: Method, path: String, format: BleRequestsSender.Format, body: ByteArray?, headers: Map<String, String>?): Single<Response>


    enum class Method(val methodName: String) {
        GET("GET"),
        POST("POST"),
        PUT("PUT"),
        DELETE("DELETE")
    }

    data class Request(val method: Method, val path: String, val format: BleRequestsSender.Format, val headers: Map<String, String>?, val body: String?)

    /**
     * Every field is a var with a default, so a Response starts with status -1 and no sender until
     * an implementation assigns them.
     */
    data class Response(var requestSender: RequestsSender? = null, var status: Int = -1, var headers: Map<String, String>? = null, var body: String? = null)

}
