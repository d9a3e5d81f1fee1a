package com.lorsadex.fezzeh.Utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

/**
 *  ServerTimeSync — server-based "now" in Tehran time
 *
 * Calls the gettime endpoint and caches:
 *   - serverUtcMillis: server epoch time at sync
 *   - elapsedAtSync:    SystemClock.elapsedRealtime() at the moment we got it
 *
 * Then any "now" can be computed locally from the elapsed real time since the sync.
 */
public final class ServerTimeSync {

    private static final String PREFS = "time_sync";
    private static final String KEY_BASE_UTC = "serverUtcMillis";
    private static final String KEY_ELAPSED = "elapsedAtSync";
    private static final String TAG = "ServerTimeSync";

    // Reuse a single OkHttpClient instance (thread-safe & connection pooling).
    private static final OkHttpClient HTTP = new OkHttpClient();

    private ServerTimeSync() {
        // no instances
    }

    /**
     * Fire-and-forget time sync (async). Stores server epochMillis + elapsedRealtime.
     */
    public static void syncNow(Context context) {
        syncNow(context, "https://backend.example/api/gettime");
    }

    /**
     * Same as syncNow(ctx) but with custom URL.
     */
    public static void syncNow(Context context, String url) {
        // Only the application context is captured by the async callback, so a passed activity is
        // not held alive.
        final Context appCtx = context.getApplicationContext();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // Callbacks run on an OkHttp worker thread; on any failure only a log is written and
        // earlier stored values stay.
        HTTP.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "gettime failed: " + e.getMessage(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "HTTP " + response.code());
                        return;
                    }

                    // The elapsed time stored below is read after the body arrives, so derived
                    // times trail the server by the transfer time.
                    String body = response.body().string();
                    JSONObject json = new JSONObject(body);

                    // Prefer epochMillis; fall back to parsing "utc"
                    long epoch = json.optLong("epochMillis", -1);
                    // A missing or non-positive epochMillis counts as absent; a malformed "utc"
                    // throws from Instant.parse and is logged by the catch below.
                    if (epoch <= 0) {
                        String utc = json.optString("utc", null);
                        if (utc != null) {
                            epoch = Instant.parse(utc).toEpochMilli();
                        }
                    }

                    if (epoch <= 0) {
                        Log.e(TAG, "Bad payload: " + body);
                        return;
                    }

                    SharedPreferences sp = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                    // Both values go in one edit, so readers see a matching pair.
                    sp.edit()
                            .putLong(KEY_BASE_UTC, epoch)
                            .putLong(KEY_ELAPSED, SystemClock.elapsedRealtime())
                            .apply();

                    Log.d(TAG, "Synced. baseUtc=" + epoch);
                } catch (Exception e) {
                    Log.e(TAG, "parse/save failed: " + e.getMessage(), e);
                } finally {
                    // Runs on every path, including the early returns, to release the connection.
                    response.close();
                }
            }
        });
    }

    /**
     * Get current server UTC time in epoch millis, corrected with elapsed real time.
     * If no sync yet, falls back to System.currentTimeMillis().
     */
    public static long nowUtcMillis(Context context) {
        Context appCtx = context.getApplicationContext();
        SharedPreferences sp = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long baseUtc = sp.getLong(KEY_BASE_UTC, 0L);
        long elapsedAtSync = sp.getLong(KEY_ELAPSED, 0L);

        // Zero is the read default, so either value missing means no sync yet.
        if (baseUtc <= 0 || elapsedAtSync <= 0) {
            // not synced yet
            return System.currentTimeMillis();
        }

        // Example: baseUtc 1,000,000, elapsedAtSync 5,000, elapsedRealtime now 8,000 gives
        // 1,003,000. Device clock changes do not affect the result.
        long delta = SystemClock.elapsedRealtime() - elapsedAtSync;
        if (delta < 0) {
            // elapsed clock restarted since the sync (device reboot); stored pair no longer applies
            return System.currentTimeMillis();
        }
        return baseUtc + delta;
    }

    /**
     * Get current time as Tehran ZonedDateTime.
     */
    public static ZonedDateTime nowTehran(Context context) {
        long utcMillis = nowUtcMillis(context);
        return Instant.ofEpochMilli(utcMillis).atZone(ZoneId.of("Asia/Tehran"));
    }
}
