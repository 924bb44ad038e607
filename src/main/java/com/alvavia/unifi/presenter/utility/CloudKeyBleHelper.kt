/*
 * Connects to a cloud key over BLE and drives it with HTTP-style JSON requests tunnelled through a
 * BleRequestsSender. connect() waits for the discovery stream to emit the device with the
 * configured MAC, connects, then chains closures that log in, list services and fetch info,
 * recording the sender and two service ids as it goes. getDevices, adoptDevices and setup read
 * that shared state through getPath and getSubPath, so they need connect to have got that far
 * first. Every request wraps a Base64 JSON body in an envelope naming the inner method and sub
 * path. Results go back only through CloudKeyBleUtility callbacks, never as return values.
 */
package com.alvavia.unifi.presenter.utility

import android.util.Base64
import com.google.gson.GsonBuilder
import com.alvavia.android.ble.BleSettings
import com.alvavia.android.ble.controll.request.BleRequestsSender
import com.alvavia.android.ble.controll.request.RequestsSender
import com.alvavia.android.ble.manager.BleDiscoveryManager
import com.alvavia.android.ble.manager.proxy.ProxyService
import com.alvavia.android.ble.manager.service.BleServiceManager
import com.alvavia.unifi.presenter.command.IBleCommand
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class CloudKeyBleHelper(var cloudKeyBleUtility: CloudKeyBleUtility, var bleStreamObservable: Observable<BleDiscoveryManager.DiscoveredDevice>, var name: String, var mac: String) {

    internal val TAG = "Marlow"
    /**
     * 15 seconds is converted to 15000 ms; the timeout below is given in MILLISECONDS to match.
     */
    private val SCAN_TIMEOUT = TimeUnit.SECONDS.toMillis(15)
    /**
     * take(1) stops the scan after the first device whose MAC matches, so only one connection is
     * attempted.
     */
    private val SCAN_COUNT = 1L

    internal var mUrl: String? = null
    internal var mAuthToken: String? = null
    internal lateinit var mProxyServices: Array<ProxyService>
    /**
     * Set in connect's services step; until then it is null, and string concatenation in getPath
     * would put the text "null" into the path.
     */
    internal var mCloudServiceId: String? = null
    internal var mControllerServiceId: String? = null

    private var mBleStreamObservable = bleStreamObservable
    private var mName = name
    internal var mMac = mac

    /**
     * Captured in doOnSubscribe so disconnect can cancel the whole connect chain, discovery
     * included.
     */
    internal var devicesStreamDisposable: Disposable? = null

    /**
     * lateinit: any command run before connect assigns it throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mBleRequestsSender: BleRequestsSender
    internal var mCloudKeyBleUtility = cloudKeyBleUtility

    private val LOGIN_PATH = "/api/v1/login"
    private val SERVICES_PATH = "/api/v1/services/"
    private val PROXY_PATH = "/proxy/"

    /**
     * Each command picks an outer path in getPath and an inner sub path in getSubPath.
     */
    internal enum class COMMAND {
        Login,
        GetServices,
        GetCloudKeyInfo,
        GetDevices,
        AdoptDevices,
        Setup
    }

    /**
     * Outer envelope Gson serialises for every request: the inner HTTP method and sub path, a JSON
     * content type header, and the Base64 encoded inner body.
     */
    private class ServiceRequestPayload (val method: String, val path: String, val headers: Map<String, String>, val body: String)

    class SystemInfo(val systems: List<ServiceInfo>)
    class ServiceInfo(val id: String, val url: String)
    class DeviceInfo(val isOnline: Boolean, val id: String, val name: String, val hostname: String, val mac: String, val ip: String, val adopted: Boolean, val state: String)

    /**
     * Gson writes the property names, giving a body like {"username":…,"password":…}.
     */
    internal class LoginBody (usernameInput: String, passwordInput: String) {
        val username = usernameInput
        val password = passwordInput
    }

    internal class GetServicesBody

    internal class GetCloudKeyInfoBody

    /**
     * Has no fields, so Gson serialises it as {}.
     */
    private class GetDevicesBody

    private class AdoptDevicesBody (devicesInput: List<String>) {
        val devices = devicesInput
    }

    /**
     * Open so the two-factor variant can add one field; Gson emits each val under its property
     * name.
     */
    private open class SetupBody(servicesInput: List<String>, nameInput: String, countryInput: Int, timezoneInput: String, deviceUsernameInput: String, devicePasswordInput: String, localUsernameInput: String, localPasswordInput: String, localEmailInput: String, cloudAccessEnabledInput: Boolean, ssoLoginEnabledInput: Boolean, ssoUsernameInput: String, ssoPasswordInput: String, useSeparateSshCredentialsInput: Boolean) {
        val services = servicesInput
        val name = nameInput
        val country = countryInput
        val timezone = timezoneInput
        val deviceUsername = deviceUsernameInput
        val devicePassword = devicePasswordInput
        val localUsername = localUsernameInput
        val localPassword = localPasswordInput
        val localEmail = localEmailInput
        val cloudAccessEnabled = cloudAccessEnabledInput
        val ssoLoginEnabled = ssoLoginEnabledInput
        val ssoUsername = ssoUsernameInput
        val ssoPassword = ssoPasswordInput
    }
    /**
     * Gson includes superclass fields, so this JSON is the plain setup body plus sso2faToken.
     */
    private class SetupTwoFABody(servicesInput: List<String>, nameInput: String, countryInput: Int, timezoneInput: String, deviceUsernameInput: String, devicePasswordInput: String, localUsernameInput: String, localPasswordInput: String, localEmailInput: String, cloudAccessEnabledInput: Boolean, ssoLoginEnabledInput: Boolean, ssoUsernameInput: String, ssoPasswordInput: String, sso2faTokenInput: String, useSeparateSshCredentialsInput: Boolean): SetupBody(servicesInput,
    nameInput,
    countryInput,
    timezoneInput,
    deviceUsernameInput,
    devicePasswordInput,
    localUsernameInput,
    localPasswordInput,
    localEmailInput,
    cloudAccessEnabledInput,
    ssoLoginEnabledInput,
    ssoUsernameInput,
    ssoPasswordInput,
    useSeparateSshCredentialsInput) {
        val sso2faToken = sso2faTokenInput
    }

    fun connect(username: String, password: String) {

        mBleStreamObservable
                .filter{
                    // Discovered devices with any other MAC are dropped.
                    mMac == it.mac
                }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .timeout(SCAN_TIMEOUT, TimeUnit.MILLISECONDS, ObservableSource<BleDiscoveryManager.DiscoveredDevice> {
                    // Fires if no matching device arrives within 15 s; the fallback emits a
                    // TimeoutException, which ends the chain in the error consumer below.
                    Log.e(TAG, "discover device timeout")
                    Observable.error<BleDiscoveryManager.DiscoveredDevice>(TimeoutException("discover device timeout")).subscribe(it)
                })
                .take(SCAN_COUNT)
                .flatMap{
                    Log.d(TAG, "device discovered")
                    it.connectToDevice()
                }
                .doOnSubscribe {
                    // Stored before any device arrives so disconnect works even while scanning.
                    devicesStreamDisposable = it
                }
                .doOnError{
                    Log.e(TAG, "connect to device error, message = $it")
                }
                .doOnNext{
                    // Kept for every later request; the login closure and the commands after
                    // connect all depend on it.
                    mBleRequestsSender = it
                    Log.d(TAG, "mBleRequestsSender = $mBleRequestsSender")
                }
                .flatMapSingle(CloudKeyBleHelperLogInClosure(this, username, password))
                .doOnError{
                    Log.e(TAG, "flatMapSingle log in error, message = $it")
                    // doOnError sees any error from earlier in the chain too, so a discovery
                    // timeout or a failed connection also reports LoginFailed here.
                    mCloudKeyBleUtility.onCommandError(IBleCommand.CommandError.LoginFailed)
                }
                .flatMapSingle(CloudKeyBleHelperGetServicesClosure(this))
                .doOnError{
                    Log.e(TAG, "flatMapSingle get services error, message = $it")
                }
                .doOnNext{
                    // Both the cloud key and the controller proxy services must be present
                    var mCloudService = it.second.find { tag -> tag.type == "cloudkey" } ?: throw RuntimeException("cloudkey service is not found on peripheral!")
                    var unifiService = it.second.find { tag -> tag.type == "uled" } ?: throw RuntimeException("unifi service is not found on peripheral!")
                    // These ids become the proxy segment in getPath: cloud key for info and setup,
                    // controller for devices and adopt.
                    mCloudServiceId = mCloudService.id
                    mControllerServiceId = unifiService.id
                }
                .flatMapSingle(CloudKeyBleHelperGetCloudKeyInfoClosure(this))
                .doOnError {
                    Log.e(TAG, "flatMapSingle sendServiceRequest services/$mCloudServiceId/proxy/ error, message = $it")
                }
                .subscribe(CloudKeyBleHelperConnectDoneClosure, Consumer {
                    Log.d(TAG, "connect() error = $it")
                    // Reached for every failure in the chain, after the doOnError logging above.
                    mCloudKeyBleUtility.onDeviceConnected(false)
                })

    }

    fun disconnect() {
        // Disposing cancels any scan or request still running in the connect chain.
        devicesStreamDisposable.let{
            it?.dispose()
        }
        devicesStreamDisposable = null
        // Reports true even when nothing was connected or the disposable was already null.
        mCloudKeyBleUtility.onDeviceDisconnected(true)
    }

    fun getDevices() {

        // The outer request is always POST; the inner method is GET. With controller id "abc" this
        // sends to "/api/v1/services/abc/proxy/" with sub path "/v1/devices". A null mAuthToken
        // makes the cast throw before anything is sent.
        sendRequest(mBleRequestsSender, RequestsSender.Method.POST, getPath(COMMAND.GetDevices), GsonBuilder().create().toJson(GetDevicesBody()), mAuthToken as String, getSubPath(COMMAND.GetDevices), "GET")
        .map(CloudKeyBleHelperGetDevicesClosure)
        .doOnSuccess {
            for (device in it) {
                Log.d(TAG, "hostname = ${device.hostname}, ip = ${device.ip}, adopted = ${device.adopted}, mac = ${device.mac}")
            }
        }
        .doAfterSuccess{
            // doAfterSuccess runs after the subscriber's success consumer, so the list is logged
            // and the done closure runs before the callback.
            mCloudKeyBleUtility.onDeviceGotten(true, it)
        }
        .doOnError{
            Log.e(TAG, "getDevices() sendRequest error, message = $it")
        }
        .subscribe(CloudKeyBleHelperGetDevicesDoneClosure, Consumer<Throwable> {
            mCloudKeyBleUtility.onDeviceGotten(false, arrayOf())
        })
    }

    fun adoptDevices(devices: List<String>) {

        // Serialises to {"devices":[…]} with the given id strings.
        val adoptDevicesBodyString = GsonBuilder().create().toJson(AdoptDevicesBody(devices))

        sendRequest(mBleRequestsSender, RequestsSender.Method.POST, getPath(COMMAND.AdoptDevices), adoptDevicesBodyString, mAuthToken as String, getSubPath(COMMAND.AdoptDevices), "PUT")
        .map{
            // getString coerces a JSON boolean to "true" or "false"; a missing key throws
            // JSONException, which ends in onDeviceAdopted(false).
            val success = JSONObject(it.body).getString("success")
            Log.d(TAG, "adoptDevices() sendRequest response message = $success")
            // toBoolean is true only for "true", ignoring case; any other value is treated as a
            // failed adoption.
            if (!success.toBoolean()) {
                throw RuntimeException("adopt devices response success = $success")
            }
        }
        .doAfterSuccess{
            mCloudKeyBleUtility.onDeviceAdopted(true)
        }
        .doOnError{
            Log.e(TAG, "adoptDevices() sendRequest error, message = $it")
        }
        .subscribe(CloudKeyBleHelperAdoptDevicesDoneClosure, Consumer<Throwable> {
            mCloudKeyBleUtility.onDeviceAdopted(false)
        })
    }

    fun setup(controllerName: String, country: Int, timezone: String, deviceUsername: String, devicePassword: String, localUsername: String, localPassword: String, localEmail: String, cloudAccessEnabled: Boolean, ssoLoginEnabled: Boolean, ssoUsername: String, ssoPassword: String, ssoTwoFAToken: String?) {

        var setupBodyString = ""

        // Fixed list of services sent with every setup request.
        val services = listOf("unifi-sdn", "unifi-led")
        // A null token picks the plain body; any non-null token, even an empty one, picks the
        // two-factor body.
        if (ssoTwoFAToken == null) {
            setupBodyString = GsonBuilder().create().toJson(SetupBody(services, controllerName, country, timezone, deviceUsername, devicePassword, localUsername, localPassword, localEmail, cloudAccessEnabled, ssoLoginEnabled, ssoUsername, ssoPassword, true))
        }
        else {
            setupBodyString = GsonBuilder().create().toJson(SetupTwoFABody(services, controllerName, country, timezone, deviceUsername, devicePassword, localUsername, localPassword, localEmail, cloudAccessEnabled, ssoLoginEnabled, ssoUsername, ssoPassword, ssoTwoFAToken, true))
        }

        sendRequest(mBleRequestsSender, RequestsSender.Method.POST, getPath(COMMAND.Setup), setupBodyString, mAuthToken as String, getSubPath(COMMAND.Setup), "POST")
        .map{
            // Status 499 is treated as a request for a two-factor token; the caller is expected to
            // call setup again with ssoTwoFAToken set.
            if (it.status == 499) {
                mCloudKeyBleUtility.onDeviceTwoFARequired()
            }
            else {
                Log.d(TAG, "setup() sendRequest response message = ${it.body}")
                // org.json getString throws when "services" is absent, so that case reaches the
                // error consumer and reports onDeviceSetup(false).
                JSONObject(it.body).getString("services")?.let{
                    mCloudKeyBleUtility.onDeviceSetup(true)
                } ?: mCloudKeyBleUtility.onDeviceSetup(false)
            }
        }
        .doOnError{
            Log.e(TAG, "setup() sendRequest error, message = $it")
        }
        .subscribe(CloudKeyBleHelperSetupDoneClosure, Consumer<Throwable> {
            mCloudKeyBleUtility.onDeviceSetup(false)
        })
    }

    /**
     * Parses the outer reply into a ServiceResponse, then rebuilds it with the same status and
     * headers but the body decoded from Base64 using the BLE charset.
     */
    private fun prepareServiceResponse(response: RequestsSender.Response): BleServiceManager.ServiceResponse {
        return GsonBuilder()
                .disableHtmlEscaping()
                .create()
                .fromJson(response.body, BleServiceManager.ServiceResponse::class.java)
                .run {
                    // The proxied body arrives Base64 encoded
                    BleServiceManager.ServiceResponse(status, headers, String(Base64.decode(body, Base64.NO_WRAP), BleSettings.BLE_DATA_CHARSET))
                }

    }


    internal fun sendRequest(requestsSender: BleRequestsSender, method: RequestsSender.Method, path: String, body: String, authToken: String, bodyPath: String, bodyMethod: String): Single<BleServiceManager.ServiceResponse> {
        // NO_WRAP keeps the Base64 on one line with no newlines inside the JSON string.
        val bodyBase64 = Base64.encodeToString(body.toByteArray(BleSettings.BLE_DATA_CHARSET), Base64.NO_WRAP)
        val payload = GsonBuilder()
                .disableHtmlEscaping()
                .create()
                .toJson(ServiceRequestPayload(bodyMethod, bodyPath, mapOf(Pair("Content-Type", "application/json")), bodyBase64))
        // Single.just only starts the chain; the closure performs the BLE send on subscription,
        // and each reply is decoded by prepareServiceResponse.
        return Single
            .just(Object())
            .flatMap(CloudKeyBleHelperSendRequestClosure(requestsSender, method, path, payload, authToken))
            .map(::prepareServiceResponse)
            .doOnError {
                println(TAG + "sendServiceRequest 4")
            }
    }

    /**
     * Login and GetServices use fixed paths; the other commands build "/api/v1/services/" + id +
     * "/proxy/", e.g. id "k1" gives "/api/v1/services/k1/proxy/".
     */
    internal fun getPath(command: COMMAND): String {
        var path = ""

        when (command) {
            COMMAND.Login -> {
                path = LOGIN_PATH
            }
            COMMAND.GetServices -> {
                path = SERVICES_PATH
            }
            COMMAND.GetCloudKeyInfo -> {
                path = SERVICES_PATH + mCloudServiceId + PROXY_PATH
            }
            COMMAND.GetDevices -> {
                path = SERVICES_PATH + mControllerServiceId + PROXY_PATH
            }
            COMMAND.AdoptDevices -> {
                path = SERVICES_PATH + mControllerServiceId + PROXY_PATH
            }
            COMMAND.Setup -> {
                path = SERVICES_PATH + mCloudServiceId + PROXY_PATH
            }
        }

        return path
    }

    /**
     * Login and GetServices fall to else and return an empty sub path.
     */
    internal fun getSubPath(command: COMMAND): String {
        var subPath = ""
        when (command) {
            COMMAND.GetCloudKeyInfo -> {
                subPath = "/info.php"
            }
            COMMAND.GetDevices -> {
                subPath = "/v1/devices"
            }
            COMMAND.AdoptDevices -> {
                subPath = "/v1/devices/adopt-multiple"
            }
            COMMAND.Setup -> {
                subPath = "/api/umc/setup"
            }
            else -> {}
        }

        return subPath
    }

    /**
     * Null until connect's services step has found the "uled" service.
     */
    fun getControllerServiceId(): String? {
        return mControllerServiceId
    }

}
