/*
 * Builds Retrofit clients over an OkHttp stack that adds the stored bearer token to each request,
 * retries failed connections for GET and HEAD, caches DNS answers and wraps the platform trust
 * manager so certificate date failures are logged before being rethrown. getClient captures the
 * current AppAuthSession generation and builds a token interceptor that checks it on every
 * request. getOkHttpClient assembles TLS, DNS, timeouts, the retry interceptor and then the token
 * interceptor. getClient then puts the BugReporter interceptor ahead of all of them.
 */
package com.lorsadex.fezzeh.Utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class APIClient {
    public static Retrofit getClient(String baseUrl, Context context) {
        Context appContext = context.getApplicationContext();
        // Captured once per client, so every request made through this client is checked against
        // the session generation that existed when it was built, not against a later one.
        long sessionGeneration = AppAuthSession.generation();

        Interceptor tokenRefreshInterceptor = chain -> {
            // Checked before the token is read, and checked again just before sending, so a
            // request is refused with an IOException whenever isCurrent rejects the captured
            // generation at either point.
            if (!AppAuthSession.isCurrent(sessionGeneration)) {
                throw new IOException("Authentication session has ended");
            }

            SharedPreferences data = appContext.getSharedPreferences("tokenPreference", Context.MODE_PRIVATE);
            // A missing or empty token means no Authorization header is sent, and any header the
            // caller set is always removed first, so only the stored token can reach the server.
            String token = data.getString("token", "");
            Request original = chain.request();
            Request.Builder builder = original.newBuilder()
                    .removeHeader("Authorization");
            if (token != null && !token.isEmpty()) {
                builder.header("Authorization", "Bearer " + token);
            }
            Request authed = builder.build();

            if (!AppAuthSession.isCurrent(sessionGeneration)) {
                throw new IOException("Authentication session has ended");
            }
            return chain.proceed(authed);
        };

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(message -> {
            Log.i("bales", "ret: " + message);
        });

        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);


        // newBuilder starts from the fully built client's settings so the BugReporter interceptor
        // can be inserted at index 0, making it the outermost application interceptor, ahead of
        // the retry and token interceptors.
        OkHttpClient.Builder httpClient = APIClient.getOkHttpClient(tokenRefreshInterceptor).newBuilder();
        httpClient.interceptors().add(0, com.lorsadex.fezzeh.Utility.BugReporter.apiInterceptor(appContext, sessionGeneration));
        OkHttpClient client = httpClient.build();

        OkHttpClient recordingClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // Retrofit requires a base URL that ends in "/" when it has path segments; bodies are
        // converted with Gson.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
    }
    /**
     * Functional interface used in place of Runnable because the wrapped trust checks throw the
     * checked CertificateException.
     */
    interface CertificateCheck {
        void run() throws CertificateException;
    }

    private static OkHttpClient getOkHttpClient(Interceptor token) {
        try {
            final X509TrustManager defaultTrustManager = getDefaultTrustManager();

            // Delegates to the platform trust manager and logs certificate date errors
            final X509ExtendedTrustManager loggingTrustManager = new X509ExtendedTrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                    defaultTrustManager.checkClientTrusted(chain, authType);
                }

                // The socket and engine variants of the client checks drop that argument and use
                // the two-argument platform check.
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
                        throws java.security.cert.CertificateException {
                    defaultTrustManager.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                        throws java.security.cert.CertificateException {
                    defaultTrustManager.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws java.security.cert.CertificateException {
                    checkLoggingDateErrors(() -> defaultTrustManager.checkServerTrusted(chain, authType));
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
                        throws java.security.cert.CertificateException {
                    checkLoggingDateErrors(() -> {
                        // Uses the platform manager's extended form when it has one, so any
                        // socket-dependent checks it performs still apply; otherwise the plain
                        // two-argument check runs.
                        if (defaultTrustManager instanceof X509ExtendedTrustManager) {
                            ((X509ExtendedTrustManager) defaultTrustManager).checkServerTrusted(chain, authType, socket);
                        } else {
                            defaultTrustManager.checkServerTrusted(chain, authType);
                        }
                    });
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                        throws java.security.cert.CertificateException {
                    checkLoggingDateErrors(() -> {
                        if (defaultTrustManager instanceof X509ExtendedTrustManager) {
                            ((X509ExtendedTrustManager) defaultTrustManager).checkServerTrusted(chain, authType, engine);
                        } else {
                            defaultTrustManager.checkServerTrusted(chain, authType);
                        }
                    });
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTrustManager.getAcceptedIssuers();
                }

                // Only date-related failures are logged, and every exception is rethrown, so the
                // trust decision is exactly the platform manager's.
                private void checkLoggingDateErrors(CertificateCheck check) throws java.security.cert.CertificateException {
                    try {
                        check.run();
                    } catch (java.security.cert.CertificateException e) {
                        if (isDateError(e)) {
                            Log.w("SSL", "Certificate date invalid: " + e.getMessage());
                        }
                        throw e;
                    }
                }

                // Matches on message text; a null message counts as not a date error, while a
                // message such as "Certificate expired at ..." matches on "expired".
                private boolean isDateError(java.security.cert.CertificateException e) {
                    String msg = e.getMessage();
                    if (msg == null) return false;
                    return msg.contains("expired")
                            || msg.contains("not yet valid")
                            || msg.contains("validity")
                            || msg.contains("NotAfter")
                            || msg.contains("NotBefore");
                }
            };

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; the logging wrapper is the
            // only trust manager.
            sslContext.init(null, new TrustManager[]{loggingTrustManager}, new SecureRandom());

            final SSLSocketFactory factory = sslContext.getSocketFactory();

            // OkHttp is given the same trust manager the factory was built with, so its own
            // certificate handling agrees with the TLS handshake.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .sslSocketFactory(factory, loggingTrustManager)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS);

            // DNS answers are reused for 30000 ms (30 seconds) per host name.
            builder.dns(new CachingDns(Dns.SYSTEM, 30000));

            // Apply retry strategy
            builder.addInterceptor(chain -> {
                Request request = chain.request();
                IOException lastException = null;
                int maxRetries = 3;

                // Up to three attempts: wait 1000 ms after the first failure and 2000 ms after the
                // second, then throw the third failure. Only the three caught exception types are
                // retried; any other exception propagates at once.
                for (int attempt = 0; attempt < maxRetries; attempt++) {
                    // Checked before every attempt, so a call canceled during the sleep stops
                    // instead of reconnecting.
                    if (chain.call().isCanceled()) {
                        throw new IOException("Canceled");
                    }

                    try {
                        return chain.proceed(request);
                    } catch (UnknownHostException | SocketTimeoutException | ConnectException e) {
                        lastException = e;

                        // Only retry GET and HEAD requests
                        if ("GET".equals(request.method()) || "HEAD".equals(request.method())) {
                            if (attempt < maxRetries - 1) {
                                long waitTime = (attempt + 1) * 1000L;
                                try {
                                    Thread.sleep(waitTime);
                                } catch (InterruptedException ie) {
                                    // Ignore
                                }
                                continue;
                            }
                        }
                        throw lastException;
                    }
                }

                throw lastException;
            });

            // Added after the retry interceptor, so each retry runs it again: the token is re-read
            // and the session is rechecked for every attempt.
            builder.addInterceptor(token);
            return builder.build();

        } catch (Exception e) {
            // Any failure during setup, such as a missing TLS implementation, is surfaced as an
            // unchecked exception to getClient's caller.
            throw new RuntimeException(e);
        }
    }

    private static X509TrustManager getDefaultTrustManager() {

        try {
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore initialises the factory with the platform's default trusted roots;
            // the first X509TrustManager found is returned.
            tmf.init((KeyStore) null);
            for (final TrustManager trustManager : tmf.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (Exception e) {
            Log.e("SSL" , "getDefaultTrustManager failed", e);
        }
        // Reached when the factory fails or has no X509 manager; either way, client construction
        // fails.
        throw new RuntimeException("No X509TrustManager found");
    }

    /**
     * A lightweight, thread-safe DNS cache with TTL.
     */
    public static final class CachingDns implements Dns {
        private final Dns systemDns;
        private final long ttlMillis;
        private final Map<String, Entry> cache = new ConcurrentHashMap<>();

        public CachingDns(Dns systemDns, long ttlMillis) {
            this.systemDns = systemDns;
            this.ttlMillis = ttlMillis;
        }

        /**
         * A hit needs an unexpired, non-empty entry. For example, a lookup at t=0 is cached until
         * t=30000: a call at 29999 reuses it, and a call at 30000 asks the system again. A failed
         * system lookup throws without touching the cache, and concurrent misses may each query,
         * with the last put winning.
         */
        @Override public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            long now = System.currentTimeMillis();
            Entry cached = cache.get(hostname);
            if (cached != null && cached.expiresAt > now && cached.addresses != null && cached.addresses.length > 0) {
                return Arrays.asList(cached.addresses);
            }
            List<InetAddress> fresh = systemDns.lookup(hostname);
            // The answer is stored as its own array, so the cached entry does not share the list
            // handed back to this caller.
            InetAddress[] arr = fresh.toArray(new InetAddress[0]);
            cache.put(hostname, new Entry(arr, now + ttlMillis));
            return fresh;
        }

        private static final class Entry {
            final InetAddress[] addresses;
            final long expiresAt;

            Entry(InetAddress[] addresses, long expiresAt) {
                this.addresses = addresses;
                this.expiresAt = expiresAt;
            }
        }
    }
}
