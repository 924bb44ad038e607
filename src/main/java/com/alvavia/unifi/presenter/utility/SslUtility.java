/*
 * Builds a TLS socket factory whose trust decisions come from a key store read from the given
 * stream. Any key store, certificate, I/O or TLS setup error is logged and the method returns
 * null, so callers must handle a null factory.
 */
package com.alvavia.unifi.presenter.utility;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SslUtility {
    private static final String TLS = "TLS";
    private static final String TAG = "SslUtility";

    public static SSLSocketFactory getSSLSocketFactory(InputStream inputStream, String password) {
        SSLSocketFactory sslSocketFactory = null;

        try {
            // The key store uses the platform default type and is unlocked with the given
            // password, which must not be null.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(inputStream, password.toCharArray());

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance(TLS);
            // No key managers are passed, so no client certificate is offered, and the null random
            // source selects the default one.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | KeyManagementException exception) {
            Log.e(TAG, "getSSLSocketFactory(), exception = " + exception);
        }

        return sslSocketFactory;
    }
}
