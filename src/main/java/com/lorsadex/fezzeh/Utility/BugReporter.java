/*
 * Sends diagnostic reports of throwables to a reporting API in the background, on a best-effort
 * basis. Callers come in through report, reportMessage, reportRealtime or the OkHttp interceptor,
 * which turns 5xx responses and transport failures into reports. Every path goes through submit,
 * which drops cancellations, expected network or disk conditions and reports from stale auth
 * sessions. An accepted report claims one of a shared count of in-flight slots. A daemon thread
 * then renders, sanitizes and truncates the stack trace, suppresses repeats through a shared key
 * map, and enqueues the upload, whose callback frees the slot.
 */
package com.lorsadex.fezzeh.Utility;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.Model.BugsReport;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;

public final class BugReporter {
    // Maximum length of an uploaded stack trace; longer text is cut at the end.
    private static final int MAX_TEXT_LENGTH = 16_000;
    // Duplicate suppression window for ordinary reports.
    private static final long NORMAL_WINDOW_MS = 15 * 60_000L;
    // Duplicate suppression window for realtime reports.
    private static final long REALTIME_WINDOW_MS = 60 * 60_000L;
    // Maximum number of reports being prepared or sent at the same time.
    private static final int MAX_IN_FLIGHT = 2;
    // Maximum number of remembered report keys for duplicate suppression.
    private static final int MAX_KEYS = 128;
    /**
     * Counts reports between slot claim and slot release; each path out of submitInternal after a
     * successful claim releases it, either directly or through the upload callback.
     */
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();
    /**
     * Maps a generation|source|top-line key to the elapsed-realtime time it was last accepted;
     * guarded by synchronizing on the map itself, and kept in insertion order so the first key is
     * the oldest inserted.
     */
    private static final Map<String, Long> LAST_REPORT = new LinkedHashMap<>();

    private BugReporter() {
    }

    /**
     * Builds an interceptor bound to one auth session generation; once that generation is no
     * longer current it stops reporting but still passes requests and responses through unchanged.
     */
    public static Interceptor apiInterceptor(Context context, long sessionGeneration) {
        Context applicationContext = context.getApplicationContext();
        return chain -> {
            Request request = chain.request();
            boolean sameEndpoint = isReportingRequest(request);
            try {
                Response response = chain.proceed(request);
                if (!sameEndpoint && response.code() >= 500 && !chain.call().isCanceled()
                        && AppAuthSession.isCurrent(sessionGeneration)) {
                    // Only server errors are reported; for example, a 503 on GET yields HTTP 503 -
                    // GET followed by host and path, while 2xx and 4xx responses pass silently,
                    // and the response is returned either way.
                    report(applicationContext, "API", new IOException("HTTP " + response.code() + " - " + requestSummary(request)));
                }
                return response;
            } catch (IOException exception) {
                // Cancellation is an expected screen/session lifecycle event, not an application fault.
                if (!sameEndpoint && !chain.call().isCanceled() && AppAuthSession.isCurrent(sessionGeneration)
                        && !isIgnored(exception)) {
                    report(applicationContext, "API", new IOException("API request failed - " + requestSummary(request), exception));
                }
                // The original exception is rethrown so callers see the same failure whether or
                // not it was reported.
                throw exception;
            }
        };
    }

    public static void reportMessage(Context context, String source, String message) {
        // Wrapping the text in an IOException sends it through the same filters and stack-trace
        // rendering as a real throwable.
        report(context, source, new IOException(message));
    }

    public static void report(Context context, String source, Throwable throwable) {
        submit(context, source, throwable, null);
    }

    /**
     * usefulContext is checked on the calling thread and twice more in the sender thread, and a
     * false result at any check drops the report; its presence also selects the one-hour
     * suppression window.
     */
    public static void reportRealtime(Context context, String source, Throwable throwable, BooleanSupplier usefulContext) {
        submit(context, source, throwable, usefulContext);
    }

    // Reporting is best-effort: a failure inside the diagnostic pipeline must never create a second incident.
    private static void submit(Context context, String source, Throwable throwable, @Nullable BooleanSupplier usefulContext) {
        try {
            submitInternal(context, source, throwable, usefulContext);
        } catch (RuntimeException ignored) {
        }
    }

    private static void submitInternal(Context context, String source, Throwable throwable, @Nullable BooleanSupplier usefulContext) {
        // Null input, cancellations and expected operational errors are dropped before any slot is
        // claimed or thread created.
        if (context == null || throwable == null || isIgnored(throwable)
                || isExpectedOperationalError(throwable)) return;
        // The generation is captured on the calling thread so the sender can drop the report if
        // the session changes before upload.
        long appSessionGeneration = AppAuthSession.generation();
        if (!AppAuthSession.isCurrent(appSessionGeneration)) return;
        if (usefulContext != null && !usefulContext.getAsBoolean()) return;
        Context applicationContext = context.getApplicationContext();
        String reportSource = source == null ? "App" : source;
        // A stuck/offline report endpoint must not turn into an unbounded pile of throwables and threads.
        if (IN_FLIGHT.incrementAndGet() > MAX_IN_FLIGHT) {
            // Undoes the claim on overflow: with two reports already in flight a third is dropped,
            // not queued.
            IN_FLIGHT.decrementAndGet();
            return;
        }
        try {
            Thread thread = new Thread(() -> {
                boolean enqueued = false;
                try {
                    if (!AppAuthSession.isCurrent(appSessionGeneration)
                            || (usefulContext != null && !usefulContext.getAsBoolean())) return;
                    StringWriter writer = new StringWriter();
                    throwable.printStackTrace(new PrintWriter(writer));
                    String report = sanitize(writer.toString());
                    // Truncation runs after sanitizing, so the 16,000-character limit applies to
                    // the text actually uploaded.
                    if (report.length() > MAX_TEXT_LENGTH) report = report.substring(0, MAX_TEXT_LENGTH);
                    // The first trace line, class plus message, identifies the report; traces that
                    // differ only below it count as duplicates.
                    String topLine = report.split("\n", 2)[0].trim();
                    // For example, 7|API|java.io.IOException: HTTP 503 - GET host/path; because
                    // the generation is part of the key, a new session starts with no suppressed
                    // keys.
                    String key = appSessionGeneration + "|" + reportSource + "|" + topLine;
                    // HTTP status reports use their own, longer suppression window than other ordinary reports.
                    long suppressionWindow = usefulContext != null ? REALTIME_WINDOW_MS
                            : topLine.startsWith("java.io.IOException: HTTP ") ? 30 * 60_000L : NORMAL_WINDOW_MS;
                    synchronized (LAST_REPORT) {
                        Long lastSent = LAST_REPORT.get(key);
                        long now = SystemClock.elapsedRealtime();
                        // With the 15-minute window, a key accepted at 1,000,000 ms is skipped at
                        // 1,500,000 (500,000 < 900,000) and accepted again at 1,900,000.
                        if (lastSent != null && now - lastSent < suppressionWindow) return;
                        LAST_REPORT.put(key, now);
                        // Re-putting an existing key keeps its position, so eviction drops the key
                        // first inserted, not the least recently sent; after this step the map
                        // holds at most 128 keys.
                        if (LAST_REPORT.size() > MAX_KEYS) {
                            LAST_REPORT.remove(LAST_REPORT.keySet().iterator().next());
                        }
                    }
                    APIInterface api = APIClient.getClient("https://reports.example/api/", applicationContext)
                            .create(APIInterface.class);
                    // Session and usefulness are checked once more after client setup, right
                    // before the upload is enqueued.
                    if (!AppAuthSession.isCurrent(appSessionGeneration)
                            || (usefulContext != null && !usefulContext.getAsBoolean())) return;
                    api.BugReport(new BugsReport(Build.MANUFACTURER + " (" + Build.MODEL + ")",
                            Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")", report, reportSource))
                            .enqueue(new Callback<List<BugsReport>>() {
                                @Override
                                public void onResponse(Call<List<BugsReport>> call, retrofit2.Response<List<BugsReport>> response) {
                                    IN_FLIGHT.decrementAndGet();
                                }

                                @Override
                                public void onFailure(Call<List<BugsReport>> call, Throwable failure) {
                                    IN_FLIGHT.decrementAndGet();
                                }
                            });
                    enqueued = true;
                } catch (RuntimeException ignored) {
                } finally {
                    // Once the call is enqueued, its callback releases the slot instead.
                    if (!enqueued) IN_FLIGHT.decrementAndGet();
                }
            }, "BugReportSender");
            // As a daemon the sender thread does not hold up process exit.
            thread.setDaemon(true);
            thread.start();
        } catch (RuntimeException ignored) {
            // The thread could not be created or started, so no sender will release the claimed
            // slot; it is released here.
            IN_FLIGHT.decrementAndGet();
        }
    }

    private static boolean isReportingRequest(Request request) {
        // Match the endpoint path, not the host, so failures of the report request itself are never reported.
        String path = request.url().encodedPath().toLowerCase(Locale.ROOT);
        // Matching is case-insensitive on the exact path or its sub-paths: /api/reportbug/x
        // matches, /api/reportbugs does not.
        return path.equals("/api/reportbug") || path.startsWith("/api/reportbug/");
    }

    private static String requestSummary(Request request) {
        // Host-plus-path is enough to identify the incident and deliberately omits credentials in query/fragment/userinfo.
        return request.method() + " " + request.url().host() + request.url().encodedPath();
    }

    private static boolean isIgnored(Throwable first) {
        int depth = 0;
        // Walks at most 32 links of the cause chain, which bounds the loop even if a chain refers
        // back to itself.
        for (Throwable t = first; t != null && depth < 32; t = t.getCause(), depth++) {
            // Coroutine/OkHttp cancellation is ordinary lifecycle traffic, not an application defect.
            if (t instanceof CancellationException || t instanceof InterruptedException) return true;
            String detail = t.getMessage();
            if (detail == null) continue;
            detail = detail.trim().toLowerCase(Locale.ROOT);
            // Checks use trimmed, lower-cased text: the cancel spellings must match exactly, while
            // the other phrases may appear anywhere.
            if (detail.equals("canceled") || detail.equals("cancelled") || detail.contains("authentication session has ended")
                    || detail.contains("net::err_aborted")) return true;
        }
        return false;
    }

    // Ordinary transport interruptions and a full disk are operational facts unless the cause chain
    // contains a certificate, permission, or local state error that independently warrants investigation.
    private static boolean isExpectedOperationalError(Throwable first) {
        int causeDepth = 0;
        // First pass: any of these types among the first 32 causes vetoes the exemption, so a
        // SocketException caused by an IllegalStateException is still reported.
        for (Throwable cause = first; cause != null && causeDepth < 32; cause = cause.getCause(), causeDepth++) {
            if (cause instanceof SSLHandshakeException || cause instanceof SSLPeerUnverifiedException
                    || cause instanceof SecurityException || cause instanceof NullPointerException
                    || cause instanceof IllegalArgumentException || cause instanceof IllegalStateException
                    || cause instanceof Error) return false;
        }
        int depth = 0;
        // Second pass: a network exception type or one of the listed messages at any depth marks
        // the error as expected.
        for (Throwable t = first; t != null && depth < 32; t = t.getCause(), depth++) {
            if (t instanceof SocketTimeoutException || t instanceof SocketException
                    || t instanceof UnknownHostException || t instanceof EOFException) return true;
            String detail = t.getMessage();
            if (detail == null) continue;
            detail = detail.trim().toLowerCase(Locale.ROOT);
            if (detail.contains("enospc") || detail.contains("no space left on device")) return true;
            // A ProtocolException counts only with this message; other protocol errors are still
            // reported.
            if (t instanceof ProtocolException && detail.contains("unexpected end of stream")) return true;
            if (detail.equals("server timeout elapsed without receiving a message from the server.")
                    || detail.equals("software caused connection abort")
                    || detail.equals("connection reset")
                    || detail.equals("broken pipe")
                    || detail.equals("timed out waiting for the server to respond to the handshake message.")) return true;
            if (detail.startsWith("read error: ssl=") && (detail.contains("software caused connection abort")
                    || detail.contains("connection reset by peer"))) return true;
            if (detail.startsWith("webview error ") && (detail.contains("net::err_connection_reset")
                    || detail.contains("net::err_internet_disconnected")
                    || detail.contains("net::err_name_not_resolved")
                    || detail.contains("net::err_timed_out"))) return true;
        }
        return false;
    }

    private static String sanitize(String raw) {
        // Remove credential-bearing URL components and common query/header tokens before any upload.
        String result = raw.replaceAll("(?i)(https?://[^\\s?#]+)[?#][^\\s]*", "$1?[removed]");
        // For example, Bearer abc123, becomes Bearer [removed], because the token ends at
        // whitespace, comma or semicolon.
        result = result.replaceAll("(?i)(bearer\\s+)[^\\s,;]+", "$1[removed]");
        // Key names match case-insensitively anywhere, so access_token=x&y=1 becomes
        // access_token=[removed]&y=1; each value stops at whitespace, comma, semicolon or
        // ampersand.
        return result.replaceAll("(?i)((?:password|passwd|access_token|refresh_token|id_token|token|cookie)\\s*[:=]\\s*)[^\\s,;&]+", "$1[removed]");
    }
}
