/*
 * Fetches a LiveKit URL and token by POSTing a room name to the backend's token endpoint, and
 * returns them as an RxJava Single. The first successful result is cached for the whole process,
 * and later calls return it at once whatever arguments they pass. While a request is pending,
 * concurrent callers share one replaying Single through inFlight, which is cleared when that
 * request ends. A failed request is never stored in cache, so the next call starts a fresh
 * request.
 */
package com.lorsadex.fezzeh.signaling;

import android.content.Context;

import com.google.gson.Gson;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class LiveKitApi {

    public static final class LiveKitCfg {
        public String url;
        public String token;
    }

    private static final OkHttpClient http = new OkHttpClient();
    private static final Gson gson = new Gson();
    /**
     * Written only on a successful response and never reset here, so it short-circuits every later
     * getToken call.
     */
    private static final AtomicReference<LiveKitCfg> cache = new AtomicReference<>(null);
    /**
     * Holds the shared pending request; it is null when idle, so at most one HTTP call is
     * published at a time.
     */
    private static final AtomicReference<Single<LiveKitCfg>> inFlight = new AtomicReference<>(null);

    private LiveKitApi() {}

    public static Single<LiveKitCfg> getToken(
            Context context,
            String baseUrl,
            String authToken,
            String roomName
    ) {
        final LiveKitCfg cached = cache.get();
        if (cached != null) {
            return Single.just(cached);
        }

        final Single<LiveKitCfg> existing = inFlight.get();
        if (existing != null) {
            return existing;
        }

        // Nothing in this callable runs until the first subscription, and it then runs on the io
        // scheduler.
        Single<LiveKitCfg> request = Single.fromCallable(() -> {
            // Room name is JSON-escaped so quotes or backslashes cannot break the body
            String body = "{\"room\":" + gson.toJson(String.valueOf(roomName)) + "}";

            Request req = new Request.Builder()
                    .url(baseUrl + "/api/getlivekittoken")
                    .post(RequestBody.create(body, MediaType.parse("application/json")))
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", "Bearer " + authToken)
                    .build();

            try (Response response = http.newCall(req).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("LiveKit api http=" + response.code());
                }

                // A missing body is parsed as "{}", which yields a LiveKitCfg whose url and token
                // are both null; that object is then cached.
                String responseBody = response.body() != null ? response.body().string() : "{}";
                LiveKitCfg result = gson.fromJson(responseBody, LiveKitCfg.class);
                cache.set(result);
                return result;
            }
        })
                .subscribeOn(Schedulers.io())
                .doFinally(() -> inFlight.set(null))
                .cache();

        // Only one racing caller can publish its Single; a loser takes the winner's. If the winner
        // has already finished and cleared the slot, the call recurses, and that normally returns
        // the cached value.
        if (inFlight.compareAndSet(null, request)) {
            return request;
        }

        final Single<LiveKitCfg> other = inFlight.get();
        return other != null ? other : getToken(context, baseUrl, authToken, roomName);
    }

}
