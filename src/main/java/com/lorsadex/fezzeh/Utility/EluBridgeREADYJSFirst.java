/*
 * JavaScript bridge that tells a listener when the web page is ready. onCoursesReady notifies the
 * listener at once on the UI thread, and onFirstPaint notifies it one second later through the
 * WebView. Weak references let the activity and the WebView be garbage-collected, and a call is
 * dropped once either is gone. If both methods are called, the listener fires twice.
 */
package com.lorsadex.fezzeh.Utility;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class EluBridgeREADYJSFirst {
    private final WeakReference<Activity> actRef;
    private final WeakReference<WebView> webViewRef;
    private final EluReadyListener listener;

    public EluBridgeREADYJSFirst(Activity activity, WebView webView, EluReadyListener listener) {
        actRef = new WeakReference<>(activity);
        webViewRef = new WeakReference<>(webView);
        this.listener = listener;
    }

    @JavascriptInterface
    public void onCoursesReady() {
        Activity activity = actRef.get();
        if (activity == null) return;
        // JavaScript interface calls arrive off the main thread, so the listener is posted to the
        // UI thread.
        activity.runOnUiThread(() -> {
            if (listener != null) {
                listener.onEluReady();
            }
        });
    }

    @JavascriptInterface
    public void onFirstPaint() {
        Activity activity = actRef.get();
        WebView webView = webViewRef.get();
        if (activity == null || webView == null) return;

        activity.runOnUiThread(() -> {
            // After the first paint, the listener waits 1000 ms before it is notified.
            webView.postDelayed(() -> {
                if (listener != null) {
                    listener.onEluReady();
                }
            }, 1000);
        });
    }

    public interface EluReadyListener {
        void onEluReady();
    }
}
