/*
 * Declares the Retrofit calls and Gson shapes for a single sign-on flow. Two login bodies are
 * posted to the same api/sso/v1/login path, a self-lookup authenticates with a raw Cookie header,
 * and a picture is downloaded by URL. Both login calls and the self-lookup parse their reply into
 * SsoLoginResponse. The bodies and interfaces are package-private, so only code in this package
 * can build these requests.
 */
package com.alvavia.unifi.presenter.connection;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class SsoRestfulApi {

    /**
     * Includes ttl_session as a primitive int, so it is always sent, 0 included.
     */
    static class SsoLoginBody {
        @Expose
        @SerializedName("user")
        private String user;

        @Expose
        @SerializedName("password")
        private String password;

        @Expose
        @SerializedName("ttl_session")
        private int ttl_session;

        SsoLoginBody(String user, String password, int ttl_session) {
            this.user = user;
            this.password = password;
            this.ttl_session = ttl_session;
        }
    }

    /**
     * Differs from SsoLoginBody only by leaving out ttl_session, while posting to the same path.
     */
    static class SsoTwoFALoginBody {
        @Expose
        @SerializedName("user")
        private String user;

        @Expose
        @SerializedName("password")
        private String password;

        SsoTwoFALoginBody(String user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    /**
     * Gson fills every mapped key, but only some have getters. Booleans and numbers missing from
     * the reply stay false or 0 rather than null.
     */
    public static class SsoLoginResponse {
        @Expose
        @SerializedName("uuid")
        private String uuid;

        @Expose
        @SerializedName("username")
        private String username;

        @Expose
        @SerializedName("email")
        private String email;

        @Expose
        @SerializedName("picture")
        private String picture;

        @Expose
        @SerializedName("first_name")
        private String first_name;

        @Expose
        @SerializedName("last_name")
        private String last_name;

        @Expose
        @SerializedName("is_verified")
        private boolean is_verified;

        @Expose
        @SerializedName("twofa_enabled")
        private boolean twofa_enabled;

        @Expose
        @SerializedName("session_ttl_seconds")
        private long session_ttl_seconds;

        @Expose
        @SerializedName("share_usage")
        private boolean share_usage;

        @Expose
        @SerializedName("curr_privacy_rev")
        private String curr_privacy_rev;

        @Expose
        @SerializedName("time_created")
        private String time_created;

        public String getUsername() {
            return username;
        }

        public String getPicture() {
            return picture;
        }

        public boolean getTwoFAEnabled() {
            return twofa_enabled;
        }

        public String getEmail() {
            return email;
        }

        public String getFirstName() {
            return first_name;
        }

        public String getLastName() {
            return last_name;
        }

        public String getUuid() {
            return uuid;
        }
    }

    interface Picture {
        @GET
        Call<ResponseBody> picture(@Url String url);
    }

    interface SsoTwoFALogin {
        @POST("api/sso/v1/login")
        Call<SsoLoginResponse> ssoTwoFALogin(@Body SsoTwoFALoginBody ssoLogInBody);
    }

    interface SsoLogin {
        @POST("api/sso/v1/login")
        Call<SsoLoginResponse> ssoLogin(@Body SsoLoginBody ssoLogInBody);

    }

    /**
     * The cookie string is sent verbatim as the Cookie header.
     */
    interface SsoUserSelf {
        @GET("api/sso/v1/user/self")
        Call<SsoLoginResponse> ssoUserSelf(@Header("Cookie") String cookie);
    }

}
