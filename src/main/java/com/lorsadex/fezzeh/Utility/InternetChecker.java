/*
 * Reports whether a fixed host accepts a TCP connection on port 443, blocking the caller for up to
 * 21 seconds. isInternetAvailable hands checkInternet to a shared cached thread pool and waits for
 * its answer. checkInternet first starts a warm-up loop against a second host on the same pool
 * without waiting for it, then retries the main host itself. canConnect opens and closes one
 * socket and logs the outcome.
 */
package com.lorsadex.fezzeh.Utility;

import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class InternetChecker {
    private static final String TAG = "NetCheck";
    private static final ExecutorService EXECUTOR =
            Executors.newCachedThreadPool();

    public static boolean isInternetAvailable() {
        Future<Boolean> f = EXECUTOR.submit(InternetChecker::checkInternet);
        try {
            // Six tries of up to 2 s to connect plus a 1 s pause each come to about 18 s before
            // name lookups, so the 21 s limit normally covers the whole loop.
            return f.get(21000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            // Passing true interrupts the worker, so its sleep throws and the retry loop stops
            // instead of running on.
            f.cancel(true);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean checkInternet() {
        // اول: گرم‌کردن اتصال در پس‌زمینه بدون بلاک کردن
        CompletableFuture.runAsync(() -> {
            // Up to seven tries. Nothing waits for this task and its result is discarded; it only
            // affects what is logged.
            for (int i = 0; i < 7; i++) {
                if (canConnect("a.campus-server.example", 443, 2000)) break;
                try { Thread.sleep(1000); } catch (InterruptedException ie) {Thread.currentThread().interrupt(); break;}
            }
        }, EXECUTOR);

        // فاز دوم: دسترسی واقعی
        for (int i = 0; i < 6; i++) {
            if (canConnect("campus-server.example", 443, 2000)) return true;
            // Restores the interrupt flag and leaves the loop, so an interrupted check reports
            // false.
            try { Thread.sleep(1000); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
        }
        return false;
    }

    private static boolean canConnect(String host, int port, int timeoutMs) {
        try (Socket s = new Socket()) {
            // The name lookup is not bounded by timeoutMs; only connect is.
            InetAddress ia = InetAddress.getByName(host);
            s.connect(new InetSocketAddress(ia, port), timeoutMs);
            Log.i(TAG, host + " warmed");
            return true;
        } catch (Exception e) {
            Log.e(TAG, host + " warm failed", e);
            return false;
        }
    }
}
