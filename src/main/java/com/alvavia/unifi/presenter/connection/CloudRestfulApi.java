/*
 * Gson-mapped data classes and Retrofit endpoint interfaces for a cloud service that issues
 * temporary credentials, lists controllers and forgets a controller. Each endpoint takes its
 * headers per call through a header map. The two POST endpoints send a small request object as the
 * JSON body. Paths are relative, so they resolve against the base URL of the Retrofit instance
 * that builds the interfaces. Controller entries nest as ControllerListResponse, then Shadow, then
 * State, then Reported. The list call hands back the raw response body, so the caller reads and
 * parses it.
 */
package com.alvavia.unifi.presenter.connection;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public class CloudRestfulApi {

    public static class Reported {
        @SerializedName("hostname")
        @Expose
        private String hostname;
        @SerializedName("name")
        @Expose
        private String name;
        @SerializedName("controller_uuid")
        @Expose
        private String controller_uuid;
        /**
         * Unlike inform_port, the management port is held as a String, so callers must parse it
         * before using it as a number.
         */
        @SerializedName("mgmt_port")
        @Expose
        private String mgmt_port;
        @SerializedName("override_inform_host")
        @Expose
        private boolean override_inform_host;
        /**
         * Unlike the other keys, which are snake_case, this JSON key is camelCase.
         */
        @SerializedName("ipAddrs")
        @Expose
        private List<String> ipAddrs;
        @SerializedName("state")
        @Expose
        private String state;
        @SerializedName("version")
        @Expose
        private String version;
        @SerializedName("host_type")
        @Expose
        private int host_type;
        @SerializedName("hardware_id")
        @Expose
        private String hardware_id;
        @SerializedName("inform_port")
        @Expose
        private int inform_port;
        @SerializedName("auth_token")
        @Expose
        private String auth_token;

        public String getHostname() {
            return hostname;
        }

        public String getControllerUuid() {
            return controller_uuid;
        }

        public String getName() {
            return name;
        }

        public String getMgmtPort() {
            return mgmt_port;
        }

        public boolean getOverrideInformHost() {
            return override_inform_host;
        }

        public List<String> getIpAddrs() {
            return ipAddrs;
        }

        public String getState() {
            return state;
        }

        public String getVersion() {
            return version;
        }

        public int getHostType() {
            return host_type;
        }

        public String getHardwareId() {
            return hardware_id;
        }

        public int getInformPort() {
            return inform_port;
        }

        public String getAuthToken() {
            return auth_token;
        }

    }

    /**
     * Wrapper that holds only the reported block, so a caller reaches controller details through
     * getShadow().getState().getReported(). Any link in that chain can be null if the JSON omits
     * it.
     */
    public static class State {
        @SerializedName("reported")
        @Expose
        private Reported reported;

        public Reported getReported() {
            return reported;
        }

    }

    /**
     * Carries the device id next to the state block, which sits one level below a controller list
     * entry.
     */
    public static class Shadow {

        @SerializedName("deviceId")
        @Expose
        private String deviceId;

        @SerializedName("state")
        @Expose
        private State state;

        public String getDeviceId() {
            return deviceId;
        }

        public State getState() {
            return state;
        }
    }

    /**
     * One controller entry from the list endpoint. The primitive fields fall back to 0 and false
     * when their keys are missing, so an owner value of false cannot be told apart from an absent
     * key.
     */
    public static class ControllerListResponse {
        @SerializedName("type")
        @Expose
        private String type;

        @SerializedName("id")
        @Expose
        private String id;

        @SerializedName("hardwareId")
        @Expose
        private String hardwareId;

        /**
         * Held as a long, so the JSON value must be a whole number.
         */
        @SerializedName("lastConnectionStateChange")
        @Expose
        private long lastConnectionStateChange;

        @SerializedName("owner")
        @Expose
        private boolean owner;

        @SerializedName("shadow")
        @Expose
        private Shadow shadow;

        public boolean getOwner() {
            return owner;
        }

        public long getLastConnectionStateChange() {
            return lastConnectionStateChange;
        }

        public String getHardwareId() {
            return hardwareId;
        }

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public Shadow getShadow() {
            return shadow;
        }
    }

    /**
     * TURN relay credentials nested inside the credentials response. ttl is kept as a String, not
     * a number.
     */
    private static class TurnCredentials {

        @SerializedName("password")
        @Expose
        private String password;
        @SerializedName("ttl")
        @Expose
        private String ttl;
        @SerializedName("username")
        @Expose
        private String username;
        @SerializedName("uris")
        @Expose
        private List<String> uris;

        public String getPassword() {
            return password;
        }

        public String getTtl() {
            return ttl;
        }

        public String getUsername() {
            return username;
        }

        public List<String> getUris() {
            return uris;
        }

    }

    /**
     * Response of the create-credentials call: temporary keys, a session token, an identity id and
     * region, plus turnCredentials. expiration is a long, and it is 0 when the key is missing.
     */
    public static class CreateCredentialsResponse {

        @SerializedName("accessKeyId")
        @Expose
        private String accessKeyId;
        @SerializedName("secretKey")
        @Expose
        private String secretKey;
        @SerializedName("sessionToken")
        @Expose
        private String sessionToken;
        @SerializedName("identityId")
        @Expose
        private String identityId;
        @SerializedName("expiration")
        @Expose
        private long expiration;
        @SerializedName("region")
        @Expose
        private String region;
        @SerializedName("turnCredentials")
        @Expose
        private TurnCredentials turnCredentials;

        public String getIdentityId() {
            return identityId;
        }

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public String getSecretKey() {
            return secretKey;
        }

        public String getSessionToken() {
            return sessionToken;
        }

        public long getExpiration() {
            return expiration;
        }

        public String getRegion() {
            return region;
        }

        public TurnCredentials getTurnCredentials() {
            return turnCredentials;
        }

    }

    /**
     * The POST body is serialized by the Retrofit converter, so new CreateCredentialsBody(true) is
     * sent as {"withTurn":true}. The caller supplies any headers the service needs through the
     * header map.
     */
    interface CreateCredentials {
        @POST("create-credentials")
        Call<CreateCredentialsResponse> createCredentials(@HeaderMap Map<String, String> header, @Body CreateCredentialsBody body);
    }

    /**
     * Returns the raw OkHttp ResponseBody instead of a mapped type, so the caller must read and
     * close it and do its own parsing.
     */
    interface ControllerList {
        @GET("list")
        Call<ResponseBody> controllerList(@HeaderMap Map<String, String> header);
    }

    /**
     * The server's reply is also left as a raw ResponseBody for the caller to read and close.
     */
    interface ForgetController {
        @POST("forget")
        Call<ResponseBody> forgetController(@HeaderMap Map<String, String> header, @Body ForgetControllerBody body);
    }

    /**
     * Request body for the forget call. The constructor stores the controller hardware id under
     * the JSON key deviceId, so new ForgetControllerBody("abc") serializes as {"deviceId":"abc"}.
     */
    static class ForgetControllerBody {
        @SerializedName("deviceId")
        @Expose
        private String deviceId;

        ForgetControllerBody(String controllerHardwareId) {
            deviceId = controllerHardwareId;
        }
    }

    /**
     * Request body for create-credentials. Its single flag is serialized under the key withTurn.
     */
    static class CreateCredentialsBody {
        @SerializedName("withTurn")
        @Expose
        private boolean withTurn;

        CreateCredentialsBody(boolean withTurn) {
            this.withTurn = withTurn;
        }
    }

}
