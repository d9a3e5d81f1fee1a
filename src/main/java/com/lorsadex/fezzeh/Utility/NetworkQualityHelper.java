/*
 * Warns the user when the connection to a given URI looks slow, by running three probes on a new
 * background thread: the system's estimated download bandwidth, a TCP connect time to the URI's
 * host, and the time until an HTTP status arrives from that host's root. If any probe exceeds its
 * threshold, the connection counts as weak; with preferDirect, it also counts as weak when the
 * probes give too little valid data. An automatic check then shows at most one persistent
 * right-to-left Snackbar per debounce window, and that Snackbar's retry action reruns the check
 * with forceShow. A forced check bypasses the debounce and shows a short green confirmation when
 * all is well. All UI work goes through runOnUiThreadSafe, and the thresholds and fallback host
 * have chainable setters.
 */
package com.lorsadex.fezzeh.Utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;
import com.lorsadex.fezzeh.R;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class NetworkQualityHelper {
    private static final String TAG = "bales";
    private final Activity activity;

    // تنظیمات قابل‌تغییر
    private long debounceMs = 60_000;           // هر 60 ثانیه حداکثر یک هشدار
    private int downKbpsThreshold = 1500;       // پایین‌تر از این → ضعیف
    private int latencyThresholdMs = 1200;      // بالای این (پینگ TCP) → ضعیف
    /**
     * Used only when the URI has no host; empty means no fallback, and then both the TCP and HTTP
     * probes are skipped.
     */
    private String fallbackHost = "";           // در صورت null بودن host

    /**
     * elapsedRealtime of the last automatic warning, compared against debounceMs.
     */
    private long lastWarnAt = 0L;
    /**
     * Last Snackbar shown; it is dismissed before a new one is made so only one is visible at a
     * time.
     */
    private Snackbar currentSnack;
    public NetworkQualityHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Automatic check: subject to the debounce, and it stays silent when the network is fine.
     */
    public void assessNetworkAndWarn(@NonNull Uri uri, boolean preferDirect) {
        assessNetworkAndWarn(uri, preferDirect, false);
    }
    /**
     * Unlike the other thresholds this one has no setter; httpTimeoutMs is used as both the
     * connect and the read timeout.
     */
    private int httpTtfbThresholdMs = 1200;
    private int httpTimeoutMs = 3000;

    public void assessNetworkAndWarn(@NonNull Uri uri, boolean preferDirect, boolean forceShow) {
        new Thread(() -> {
            int downKbps = estimateDownKbps(activity.getApplicationContext());

            // A missing scheme defaults to https. The TCP probe below uses port 80 for http and
            // 443 otherwise.
            String scheme = (uri.getScheme() != null && !uri.getScheme().isEmpty())
                    ? uri.getScheme() : "https";
            String host = uri.getHost();
            if (host == null || host.isEmpty()) {
                if (fallbackHost != null && !fallbackHost.isEmpty()) {
                    host = fallbackHost;
                }
            }
            // -1 means not measured. A failed connect returns the timeout plus one (2001), which
            // exceeds the default 1200 threshold, so an unreachable host counts as weak.
            long latency = -1;
            if (host != null && !host.isEmpty()) {
                latency = tcpConnectLatencyMs(host, "http".equalsIgnoreCase(scheme) ? 80 : 443, 2000); // پینگ واقعی هاست
            }
            // "پاسخ‌دهی سرور": TTFB HTTP واقعی
            long ttfbMs = -1;
            if (host != null && !host.isEmpty()) {
                ttfbMs = httpTtfbMs(scheme, host, httpTimeoutMs);
            }

            // A bandwidth of 0 or less (estimateDownKbps gives -1 on failure) counts as unknown
            // and is ignored; 800 kbps is below 1500, so it counts as weak. Further down,
            // preferDirect also marks the connection weak unless the bandwidth is known and at
            // least one of latency or TTFB was measured.
            boolean badByDown = (downKbps > 0 && downKbps < downKbpsThreshold);
            boolean badByLatency = (latency >= 0 && latency > latencyThresholdMs); // فقط TCP
            boolean badByServer = (ttfbMs >= 0 && ttfbMs > httpTtfbThresholdMs);

            // اگر preferDirect باشد و هیچ اندازه‌گیری معتبری نداریم، پیام هم بده
            boolean isBad = badByDown || badByLatency || badByServer
                    || (preferDirect && !(downKbps > 0 && (latency >= 0 || ttfbMs >= 0)));

            // Example: now 100000, lastWarnAt 30000, so 70000 > 60000 and the warning may show.
            long now = SystemClock.elapsedRealtime();
            boolean okToShow = forceShow || (now - lastWarnAt > debounceMs);
            // A forced check on a good network only shows the confirmation, then returns before
            // the warning path.
            if (!isBad && forceShow) {
                runOnUiThreadSafe(() -> {
                    try {
                        if (currentSnack != null && currentSnack.isShown())
                            currentSnack.dismiss();
                        Snackbar sb = Snackbar.make(
                                activity.findViewById(android.R.id.content),
                                "اتصال مناسب است ✓",
                                Snackbar.LENGTH_SHORT
                        );
                        rtlify(sb);
                        sb.getView().setBackgroundColor(ContextCompat.getColor(activity, R.color.green_500));
                        // رنگ متن
                        TextView tv = sb.getView().findViewById(com.google.android.material.R.id.snackbar_text);
                        if (tv != null) tv.setTextColor(Color.WHITE);

                        // رنگ متن اکشن
                        TextView action = sb.getView().findViewById(com.google.android.material.R.id.snackbar_action);
                        if (action != null) action.setTextColor(Color.WHITE);
                        sb.show();
                    } catch (Throwable t) {
                    }
                });
                return;
            }

            if (isBad && okToShow) {
                // Only automatic checks move lastWarnAt, so a manual retry does not postpone the
                // next automatic warning.
                if (!forceShow) lastWarnAt = now; // فقط در اتوماتیک دیبانس کن

                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    runOnUiThreadSafe(() -> {
                        try {
                            View root = activity.findViewById(android.R.id.content);
                            String msg = "سرعت اینترنت یا پاسخ‌دهی سرور پایین است؛ ممکن است بارگذاری با کندی و اختلال همراه باشد.";

                            if (currentSnack != null && currentSnack.isShown()) currentSnack.dismiss();
                            // An indefinite Snackbar stays until it is dismissed or replaced.
                            // Retry reruns with forceShow, so it yields either the green
                            // confirmation or a fresh warning, whatever the debounce.
                            currentSnack = Snackbar.make(root, msg, Snackbar.LENGTH_INDEFINITE)
                                    .setAction("تلاش دوباره", v -> {
                                        if (currentSnack != null && currentSnack.isShown())
                                            currentSnack.dismiss();
                                        assessNetworkAndWarn(uri, false, true);
                                    });
                            rtlify(currentSnack);
                            currentSnack.show();
                        } catch (Throwable ignored) {
                            // If building the Snackbar throws (for example, the content view
                            // lookup fails), a Toast shows the same message instead.
                            Toast.makeText(activity, "سرعت اینترنت یا پاسخ‌دهی سرور پایین است؛ ممکن است بارگذاری با کندی و اختلال همراه باشد.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    // گرفتن سرعت تخمینی دانلود شبکه
    public static int estimateDownKbps(@NonNull Context ctx) {
        // Returns -1 when the service, active network or capabilities are missing, or on any
        // exception; otherwise it returns the platform's link estimate.
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return -1;
            Network net = cm.getActiveNetwork();
            if (net == null) return -1;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) return -1;
            return caps.getLinkDownstreamBandwidthKbps();
        } catch (Exception e) {
            return -1;
        }
    }

    // اندازه‌گیری latency با TCP connect (بدون نیاز به HTTP/Ping)
    public static long tcpConnectLatencyMs(String host, int port, int timeoutMs) {
        // The timing includes DNS resolution, since the InetSocketAddress is created after start.
        // Any failure returns timeoutMs + 1, e.g. 2001 for 2000.
        long start = SystemClock.elapsedRealtime();
        try (Socket s = new Socket()) {
            s.connect(new java.net.InetSocketAddress(host, port), timeoutMs);
            long end = SystemClock.elapsedRealtime();
            return end - start; // ms
        } catch (Exception e) {
            return timeoutMs + 1L; // یعنی گم شده/کند
        }
    }

    /**
     * Measures the time from opening a connection to receiving a status code for the host's root
     * path; the original URI's path, port and query are dropped. It tries HEAD first and falls
     * back to GET, and if both fail it returns timeoutMs + 1 (3001 by default).
     */
    private long httpTtfbMs(String scheme, String host, int timeoutMs) {
        long t0 = SystemClock.elapsedRealtime();
        HttpURLConnection conn = null;
        try {
            String urlStr = scheme + "://" + host + "/";
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("HEAD"); // سبک

            conn.connect();
            int code = conn.getResponseCode();
            // getResponseCode gives -1 when the reply is not valid HTTP; throwing here sends
            // control to the GET retry.
            if (code <= 0) throw new RuntimeException("bad code");
            long t1 = SystemClock.elapsedRealtime();
            return (t1 - t0); // TTFB
        } catch (Throwable e) {
            // در صورت شکست HEAD → تلاش با GET
            try {
                // The failed HEAD connection is closed, and t0 is reset so the GET timing excludes
                // the failed attempt.
                if (conn != null) conn.disconnect();
                t0 = SystemClock.elapsedRealtime();
                String urlStr = scheme + "://" + host + "/";
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(timeoutMs);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                conn.connect();
                int code = conn.getResponseCode();
                if (code <= 0) throw new RuntimeException("bad code");
                long t1 = SystemClock.elapsedRealtime();
                return (t1 - t0);
            } catch (Throwable e2) {
                return timeoutMs + 1L; // ضعیف/گم‌شده
            }
        } finally {
            // Runs after either return and closes whichever connection was opened last.
            if (conn != null) {
                try { conn.disconnect(); } catch (Exception ignore) {}
            }
        }
    }


    /**
     * If the activity is finishing or destroyed, the runnable is dropped without running.
     */
    private void runOnUiThreadSafe(Runnable r) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(r);
        }
    }

    // ---------------- Fluent setters ----------------
    public NetworkQualityHelper setDebounceMs(long ms) { this.debounceMs = Math.max(0, ms); return this; }
    /**
     * Negative values clamp to 0. A threshold of 0 turns off the bandwidth check, since no
     * positive value is below it.
     */
    public NetworkQualityHelper setDownKbpsThreshold(int kbps) { this.downKbpsThreshold = Math.max(0, kbps); return this; }
    /**
     * At 0, any measured latency above zero counts as weak.
     */
    public NetworkQualityHelper setLatencyThresholdMs(int ms) { this.latencyThresholdMs = Math.max(0, ms); return this; }
    /**
     * Null becomes an empty string, which turns off the fallback.
     */
    public NetworkQualityHelper setFallbackHost(String host) { this.fallbackHost = (host==null? "" : host); return this; }

    /**
     * Forces right-to-left layout and right alignment on the Snackbar's Persian text and action,
     * and caps the message at three lines.
     */
    private void rtlify(Snackbar sb) {
        View root = sb.getView();
        androidx.core.view.ViewCompat.setLayoutDirection(root, androidx.core.view.ViewCompat.LAYOUT_DIRECTION_RTL);

        TextView tv = root.findViewById(com.google.android.material.R.id.snackbar_text);
        if (tv != null) {
            tv.setTextDirection(View.TEXT_DIRECTION_RTL);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START); // روی RTL می‌شود راست‌چین
            tv.setGravity(android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL);
            tv.setMaxLines(3);
        }

        TextView action = root.findViewById(com.google.android.material.R.id.snackbar_action);
        if (action != null) {
            androidx.core.view.ViewCompat.setLayoutDirection(action, androidx.core.view.ViewCompat.LAYOUT_DIRECTION_RTL);
            action.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }
}
