/*
 * Hands out one process-wide OkHttpClient. getInstance creates the single HttpClient lazily, and
 * build creates the OkHttpClient on its first call and returns that same object on every later
 * call. Both methods are synchronized, so concurrent first callers still share one instance. The
 * client uses 30-second connect, read and write timeouts and a TLS setup whose trust manager and
 * host name verifier accept what the server presents. If the TLS context cannot be made, the error
 * is logged and the client is built with OkHttp's default TLS settings.
 */
package com.alvavia.unifi.presenter.utility;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Builds the OkHttpClient of the RESTful connections.
 * A controller answers with its own self-signed certificate, which no authority has signed,
 * so the client takes the certificate that the server shows.
 */
public class HttpClient {
    private static final String TAG = "HttpClient";
    private static final String TLS = "TLS";
    /**
     * Seconds, used alike for the connect, read and write timeouts.
     */
    private static final int TIMEOUT = 30;

    private static HttpClient instance;

    /**
     * Null until the first build call, then reused for the life of the process.
     */
    private OkHttpClient mOkHttpClient;

    private HttpClient() {
    }

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public synchronized OkHttpClient build() {
        // The cached client is returned as is, so the first call fixes the timeouts and TLS setup
        // for every caller.
        if (mOkHttpClient != null) {
            return mOkHttpClient;
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS);

        X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        try {
            SSLContext sslContext = SSLContext.getInstance(TLS);
            // Null key managers and a null SecureRandom make init fall back to the provider
            // defaults for those, so only the trust manager is replaced.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            // OkHttp takes the trust manager together with the socket factory, so the same object
            // built above is passed with it.
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (NoSuchAlgorithmException | KeyManagementException exception) {
            // On failure the builder keeps OkHttp's default socket factory and host name checks,
            // and build still returns a working client.
            Log.e(TAG, "build(), exception = " + exception);
        }

        mOkHttpClient = builder.build();
        return mOkHttpClient;
    }
}
