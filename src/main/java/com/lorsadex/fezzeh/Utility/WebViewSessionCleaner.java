/*
 * Wipes a WebView browsing session in stages and reports completion through a callback. Each given
 * WebView is stopped, has JavaScript and form saving turned off, and has its forms and history
 * cleared. The app-wide form and password stores, one cache, web storage and cookies are cleared
 * next. JavaScript flags are restored and onComplete runs only after cookie removal calls back.
 */
package com.lorsadex.fezzeh.Utility;

import android.app.Activity;
import android.os.Build;
import android.view.autofill.AutofillManager;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import androidx.webkit.WebStorageCompat;
import androidx.webkit.WebViewFeature;

/**
 * پاکسازی نشست WebView: فرم‌ها، تاریخچه، کش، کوکی‌ها و ذخیره‌سازی وب.
 */
public final class WebViewSessionCleaner {
    private WebViewSessionCleaner() {}


    /**
     * @param webViews  لیست WebViewهایی که باید هم stop و هم پاکسازی بشن
     * @param settingsWebView WebViewی که کش آن پاک می‌شود
     * @param onComplete عمل بعد از تکمیل پاکسازی
     */
    public static void clear(Activity host, WebView[] webViews, WebView settingsWebView, Runnable onComplete) {
        // jsState shares indices with webViews so each view's own JavaScript flag can be put back
        // later; a null entry keeps false and is skipped on restore.
        final boolean[] jsState = new boolean[webViews.length];
        int i = 0;
        for (WebView webView : webViews) {
            if (webView == null) {
                // i must advance for null entries too, or later flags would land on the wrong
                // index.
                i += 1;
                continue;
            }
            webView.stopLoading();
            jsState[i] = webView.getSettings().getJavaScriptEnabled();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.getSettings().setSaveFormData(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) webView.setImportantForAutofill(WebView.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            webView.clearFormData();
            webView.clearHistory();
            // This load adds a history entry after clearHistory, which is why history is cleared
            // again in the restore loop.
            webView.loadUrl("about:blank");
            i += 1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AutofillManager am = host.getSystemService(AutofillManager.class);
            if (am != null) am.cancel();
        }
        WebViewDatabase wdb = WebViewDatabase.getInstance(host);
        wdb.clearFormData();
        wdb.clearUsernamePassword();
        wdb.clearHttpAuthUsernamePassword();

        settingsWebView.clearCache(true);

        final CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookies is asynchronous, so the restore and onComplete sit in its callback; if
        // host is finishing or destroyed the restore is skipped, but onComplete still runs.
        Runnable afterCookies = ()-> cookieManager.removeAllCookies(ignored->{
            cookieManager.flush();
            if (!host.isFinishing() && !host.isDestroyed()) {
                for (int index = 0; index < webViews.length; index += 1) {
                    WebView webView = webViews[index];
                    if (webView != null) {
                        webView.getSettings().setJavaScriptEnabled(jsState[index]);
                        webView.clearHistory();
                    }
                }
            }
            onComplete.run();
        });
        // The androidx call runs afterCookies once storage deletion finishes; the fallback deletes
        // and then runs it at once on this thread.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DELETE_BROWSING_DATA)) {
            WebStorageCompat.deleteBrowsingData(WebStorage.getInstance(), afterCookies);
        } else {
            WebStorage.getInstance().deleteAllData();
            afterCookies.run();
        }
    }
}
