/*
 * Forwards overlay open or closed reports from page JavaScript to the OverlayWatcher supplied at
 * construction.
 */
package com.lorsadex.fezzeh.Utility;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class RefreshBridge {
    private final WeakReference<WebView> wvRef;
    private final OverlayWatcher watcher;

    public interface OverlayWatcher {
        void onChanged(boolean open);
    }

    public RefreshBridge(WebView wv, OverlayWatcher watcher) {
        this.wvRef = new WeakReference<>(wv);
        this.watcher = watcher;
    }

    @JavascriptInterface
    public void setOverlayOpen(String v) {
        // Only the exact string "1" means open; null or any other value reports closed.
        boolean open = "1".equals(v);
        watcher.onChanged(open);

        WebView wv = wvRef.get();
    }
}
