/*
 * Builds OkHttpClient instances whose TLS trust decisions go to the platform's default
 * X509TrustManager through a wrapper, with connect, read and write timeouts and retry on
 * connection failure. create() looks up the default manager and wraps it. It then initialises a
 * TLS SSLContext with the wrapper as its trust manager and hands both the socket factory and the
 * wrapper to the builder. Setup failures reach callers as RuntimeException.
 */
package com.lorsadex.fezzeh.Utility;

import android.util.Log;

import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class SafeOkHttpClient {

    public static OkHttpClient create() {
        // Thirty seconds for each of connect, read and write.
        return create(30, 30, 30);
    }

    public static OkHttpClient create(long connectSec, long readSec, long writeSec) {
        try {
            // Throws RuntimeException if no default manager exists; every check in the wrapper
            // below ends in this one instance.
            final X509TrustManager defaultTm = getDefaultTrustManager();

            X509ExtendedTrustManager tm = new X509ExtendedTrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaultTm.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                    // The socket is not passed on: client chains get the plain two-argument check,
                    // as in the engine overload.
                    defaultTm.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                    defaultTm.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaultTm.checkServerTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                    // An extended default manager receives the socket, so it can use that
                    // connection's SSL parameters; a plain one only sees the chain and auth type.
                    if (defaultTm instanceof X509ExtendedTrustManager) {
                        ((X509ExtendedTrustManager) defaultTm).checkServerTrusted(chain, authType, socket);
                        return;
                    }
                    defaultTm.checkServerTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                    // Same dispatch as the socket overload, keyed on the SSLEngine.
                    if (defaultTm instanceof X509ExtendedTrustManager) {
                        ((X509ExtendedTrustManager) defaultTm).checkServerTrusted(chain, authType, engine);
                        return;
                    }
                    defaultTm.checkServerTrusted(chain, authType);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTm.getAcceptedIssuers();
                }
            };

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The wrapper is the only trust manager, and the same instance is given to OkHttp
            // below, which needs the manager that matches the socket factory.
            sslContext.init(null, new TrustManager[]{tm}, new SecureRandom());

            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), tm)
                    .connectTimeout(connectSec, TimeUnit.SECONDS)
                    .readTimeout(readSec, TimeUnit.SECONDS)
                    .writeTimeout(writeSec, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();

        } catch (Exception e) {
            // Checked setup errors, such as an unknown protocol or a failed init, reach callers
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    private interface CertificateCheck {
        void run() throws CertificateException;
    }

    private static X509TrustManager getDefaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm()
            );
            // A null KeyStore makes the factory load the system's default trusted certificates;
            // the first X509TrustManager found is returned.
            tmf.init((KeyStore) null);

            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Exception e) {
            android.util.Log.e("SSL", "getDefaultTrustManager failed", e);
        }
        // Reached when the factory fails (already logged) or yields no X509 manager.
        throw new RuntimeException("No X509TrustManager found");
    }
}
