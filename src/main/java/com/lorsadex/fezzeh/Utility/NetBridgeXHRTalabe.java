/*
 * Turns network-request events reported by JavaScript in a WebView into a loading spinner and
 * right-to-left Snackbar messages. onStart and onIdle keep a count of requests in flight on the
 * main thread and show the spinner only after a short delay. onOk and onError record timestamps in
 * a sliding window plus a consecutive-failure count, which shouldShowDown reads to decide whether
 * an error bar is worth showing. A 504 status gets a bar that cannot be swiped away; its retry
 * action resets the stats, reloads the WebView and starts an after-retry phase that ends in a
 * green success bar or a red error bar.
 */
package com.lorsadex.fezzeh.Utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.lorsadex.fezzeh.R;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;

public final class NetBridgeXHRTalabe {

    /**
     * Because onError always calls shouldShowDown with false, this cooldown applies to every error
     * bar shown through it, including the sticky 504 bar: at most one per 8 seconds.
     */
    private static final long SHOW_COOLDOWN_MS = 8_000; // throttle snack spam
    /**
     * JavascriptInterface methods run on a WebView background thread, so every view change and
     * every change to inFlight is posted here to run on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private View spinner;
    /**
     * Changed only inside ui.post, so it is touched only on the main thread and needs no lock.
     */
    private int inFlight = 0;

    // ---- Debounced spinner ----
    private final Runnable show = () -> {
        // show and hide are fixed instances so that removeCallbacks can cancel whichever one is
        // still pending.
        if (spinner != null) spinner.setVisibility(View.VISIBLE);
    };
    private final Runnable hide = () -> {
        if (spinner != null) spinner.setVisibility(View.GONE);
    };

    // ---- Health stats ----
    private final long WINDOW_MS     = 6_000;
    /**
     * Ratio rule example: 4 failures and 1 success in the last 6 s give total 5 and ratio 0.8, so
     * an error bar is due; 3 failures and 1 success give total 4, below MIN_TOTAL, so only the
     * consecutive-failure rule could fire.
     */
    private final int  MIN_TOTAL     = 5;
    private final double FAIL_RATIO  = 0.80;
    private final int  CONSEC_FAILS  = 3;

    /**
     * Timestamps are appended in arrival order, oldest at the head, so pruneOld can drop expired
     * entries from the front; access is guarded by this.
     */
    private final ArrayDeque<Long> okTimes   = new ArrayDeque<>();
    private final ArrayDeque<Long> failTimes = new ArrayDeque<>();
    private int consecutiveFails = 0;

    // ---- Snackbar singleton ----
    private Snackbar currentSnack;
    /**
     * Stamped only when shouldShowDown returns true, which starts the cooldown.
     */
    private long lastShownAt = 0L;

    // Keep 504 snackbar sticky & undismissable until user hits retry
    private boolean sticky504Shown = false;

    // Track the window after the user retried from the sticky 504 bar
    private volatile boolean reshowAfterRetry504 = false;
    /**
     * Counts 504 errors during the after-retry phase; the second one ends the phase with the red
     * bar.
     */
    private int failsSinceRetry504 = 0;                   // 504 errors seen since the retry

    // Set once the error bar was shown; suppresses the sticky 504 bar until the next success
    private boolean isShownErrorSnack =false;

    /**
     * Weak references keep the bridge from holding the Activity or WebView alive; each use checks
     * for null.
     */
    private final WeakReference<Activity> actRef;
    private final WeakReference<WebView> webRef;


    public NetBridgeXHRTalabe(@NonNull Activity activity,
                              @Nullable View spinnerView,
                              @NonNull WebView webView) {
        this.actRef  = new WeakReference<>(activity);
        this.webRef  = new WeakReference<>(webView);
        this.spinner = spinnerView;
    }

    /**
     * The Activity is taken from the spinner's context when that context is an Activity; there is
     * never a WebView here, so retry actions do nothing, and without an Activity onError records
     * stats but shows no bar.
     */
    public NetBridgeXHRTalabe(@Nullable View spinnerView) {
        Activity a = null;
        if (spinnerView != null && spinnerView.getContext() instanceof Activity) {
            a = (Activity) spinnerView.getContext();
        }
        this.actRef  = new WeakReference<>(a);
        this.webRef  = new WeakReference<>(null);
        this.spinner = spinnerView;
    }

    public void setSpinner(@Nullable View spinnerView) {
        this.spinner = spinnerView;
    }

    // ---------- JS bridge callbacks ----------
    @JavascriptInterface public void onStart() {
        // Cancelling a pending hide keeps the spinner up when a new request starts right after the
        // last one ended; if the request ends within 100 ms, onIdle cancels show and the spinner
        // never appears.
        ui.post(() -> {
            inFlight++;
            ui.removeCallbacks(hide);
            ui.postDelayed(show, 100);
        });
    }

    @JavascriptInterface public void onIdle() {
        ui.post(() -> {
            // The guard keeps the count from going below zero when onIdle runs more times than
            // onStart, for instance since onError also calls it.
            if (inFlight > 0) inFlight--;
            if (inFlight == 0) { ui.removeCallbacks(show); ui.postDelayed(hide, 150); }
        });
    }

    @JavascriptInterface public void onOk(String detail) {
        long now = System.currentTimeMillis();
        final boolean afterRetry;
        // The lock is shared with onError and the retry action, which run on different threads.
        synchronized (this) {
            consecutiveFails = 0;
            pruneOld(now);
            okTimes.addLast(now);
            // After a retry from the sticky 504 bar, show a one-shot success bar
            afterRetry = reshowAfterRetry504;
            if (afterRetry) {
                reshowAfterRetry504 = false;
                failsSinceRetry504 = 0;
            }
        }
        ui.post(() -> {
            // Any success clears this, which lets a later 504 show the sticky bar again.
            isShownErrorSnack = false;
            Activity a = actRef.get();
            if (afterRetry && a != null) showOkSnack(a);
        });
    }

    @JavascriptInterface public void onError(String detail) {
        // An error also ends a request, so the spinner count is lowered first.
        onIdle();


        long now = System.currentTimeMillis();
        synchronized (this) {
            pruneOld(now);
            failTimes.addLast(now);
            consecutiveFails++;
        }

        Activity a = actRef.get();
        // The failure is already recorded above, so it still counts toward the window even when no
        // Activity is left.
        if (a == null) return;

        // Parse the status code so that e.g. 50 isn't mistaken for 504
        final int code = parseHttpStatus(detail);
        final boolean is504 = (code == 504);
        Log.i("bales","is504: "+is504 + " reshowAfterRetry504: "+reshowAfterRetry504 +" failsSinceRetry504:"+failsSinceRetry504);
        // After a retry, a 504 shows the error bar when offline or when it repeats
        synchronized (this) {
            // After a retry, the first 504 while the network is validated is swallowed so a
            // following success can still show the green bar; a second 504, or any 504 while
            // offline, shows the red bar and ends the phase. Both cases return here, so non-504
            // errors are the only ones that reach the normal path.
            if (is504 && reshowAfterRetry504) {
                failsSinceRetry504++;
                if (!isInternetValidated(a) || failsSinceRetry504 >= 2) {
                    ui.post(() -> showErrSnack(a));
                    reshowAfterRetry504 = false;
                    failsSinceRetry504 = 0;
                }
                // هنوز اولین خطا بعد از retry است: اجازه بده success bar بیاید
                return;
            }
        }

        // Returns early unless offline, enough consecutive failures or a high failure ratio
        // justify a bar and the cooldown has passed.
        if (!shouldShowDown(a, now, false)) return;

        ui.post(() -> {


            final View content = a.findViewById(android.R.id.content);
            final String msgFa = (detail != null && detail.startsWith("http "))
                    ? mapHttpToFa(detail)
                    : a.getString(R.string.error_connection_server);

            Log.i("bales","is504(2): "+is504);

            if (is504) {
                // A sticky bar already on screen only gets its text updated, so it is not torn
                // down and rebuilt.
                if (sticky504Shown && currentSnack != null && currentSnack.isShown()) {
                    currentSnack.setText(msgFa);
                    return;
                }
                // While the red bar from the after-retry phase is the last one shown and no
                // success has arrived since, a 504 shows nothing.
                if (!isShownErrorSnack){
                    showSticky504(a, detail);
                }
                return;
            }

            // Non-504 errors replace any bar on screen with a timed one; sticky504Shown is cleared
            // because the bar replaced may have been the sticky one.
            if (currentSnack != null && currentSnack.isShown()) currentSnack.dismiss();
            currentSnack = Snackbar.make(content, msgFa, Snackbar.LENGTH_LONG)
                    .setAction(R.string.retry, v -> trySoftReload());
            rtlify(currentSnack);
            sticky504Shown = false;

            currentSnack.show();
        });
    }

    // ---------- Internals ----------

    private void pruneOld(long now) {
        while (!okTimes.isEmpty()   && now - okTimes.peekFirst()   > WINDOW_MS) okTimes.removeFirst();
        while (!failTimes.isEmpty() && now - failTimes.peekFirst() > WINDOW_MS) failTimes.removeFirst();
    }

    /**
     * Rules are checked in order and each true branch stamps lastShownAt. Example: with the
     * network validated, 3 consecutive failures and 9 s since the last bar, rule 2 returns true.
     */
    private synchronized boolean shouldShowDown(Activity a, long now, boolean is504ish) {
        if (!is504ish && now - lastShownAt < SHOW_COOLDOWN_MS) return false;

        // 1) no validated internet → show at once
        if (!isInternetValidated(a)) {
            lastShownAt = now; return true;
        }

        // 2) خطاهای متوالی زیاد
        if (consecutiveFails >= CONSEC_FAILS) {
            lastShownAt = now; return true;
        }

        // 3) نسبت خطاهای پنجره زمانی
        int f = failTimes.size(), s = okTimes.size(), total = f + s;
        if (total >= MIN_TOTAL && ((double) f / total) >= FAIL_RATIO) {
            lastShownAt = now; return true;
        }

        return false;
    }

    /**
     * When unsure (no ConnectivityManager, or an exception) it answers true, so doubt is never
     * reported as offline; no active network or no capabilities count as offline.
     */
    private boolean isInternetValidated(@NonNull Activity a) {
        try {
            ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;

            Network active = cm.getActiveNetwork();
            if (active == null) return false;

            NetworkCapabilities nc = cm.getNetworkCapabilities(active);
            if (nc == null) return false;

            boolean validated = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
            return validated;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Posts the reload to the UI thread and does nothing if either reference has been cleared.
     */
    private void trySoftReload() {
        final WebView w = webRef.get();
        final Activity a = actRef.get();
        if (w != null && a != null) a.runOnUiThread(() -> {
            try { w.reload(); } catch (Throwable ignored) {}
        });
    }

    /**
     * Forces right-to-left layout on the bar, its message text (up to 3 lines) and its action
     * button.
     */
    private void rtlify(@NonNull Snackbar sb) {
        View v = sb.getView();
        ViewCompat.setLayoutDirection(v, ViewCompat.LAYOUT_DIRECTION_RTL);
        TextView tv = v.findViewById(com.google.android.material.R.id.snackbar_text);
        if (tv != null) {
            tv.setTextDirection(View.TEXT_DIRECTION_RTL);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            tv.setMaxLines(3);
        }
        TextView action = v.findViewById(com.google.android.material.R.id.snackbar_action);
        if (action != null) {
            ViewCompat.setLayoutDirection(action, ViewCompat.LAYOUT_DIRECTION_RTL);
            action.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }

    /**
     * Swipe is disabled only when the bar's view has CoordinatorLayout params; otherwise the
     * layout is left as it is.
     */
    private void makeUndismissable(@NonNull Snackbar sb) {
        View v = sb.getView();
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams cp = (CoordinatorLayout.LayoutParams) lp;
            cp.setBehavior(new NoSwipeBehavior<>());
            v.setLayoutParams(cp);
        }
    }

    /**
     * The prefix "http " puts the first space at index 4; the token after it, up to the next space
     * or the end, is parsed, and a parse failure gives -1.
     */
    private int parseHttpStatus(String detail) {
        if (detail == null) return -1;
        try {
            if (detail.startsWith("http ")) {
                int sp = detail.indexOf(' ');
                if (sp >= 0) {
                    int nextSp = detail.indexOf(' ', sp + 1);
                    String num = (nextSp > sp) ? detail.substring(sp + 1, nextSp) : detail.substring(sp + 1);
                    return Integer.parseInt(num.trim());
                }
            }
        } catch (Exception ignored) {}
        return -1;
    }

    private void resetWindowStats() {
        okTimes.clear();
        failTimes.clear();
        consecutiveFails = 0;
    }

    /**
     * LENGTH_INDEFINITE plus the no-swipe behavior means the bar goes away only through its retry
     * action or when another bar replaces it.
     */
    private void showSticky504(@NonNull Activity a, @Nullable String detail) {
        final View content = a.findViewById(android.R.id.content);
        final String msgFa = (detail != null && detail.startsWith("http "))
                ? mapHttpToFa(detail)
                : a.getString(R.string.error_connection_server);

        if (currentSnack != null && currentSnack.isShown()) currentSnack.dismiss();

        currentSnack = Snackbar.make(content, msgFa, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retry, v -> {
                    // Start the after-retry window
                    synchronized (this) {
                        // In a lambda, this is still the bridge instance, so this block uses the
                        // same lock as onOk and onError. Clearing the stats keeps failures from
                        // before the retry from counting against the reload.
                        resetWindowStats();
                        sticky504Shown = false;
                        reshowAfterRetry504 = true;
                        failsSinceRetry504 = 0;
                    }

                    trySoftReload();
                    if (currentSnack != null) currentSnack.dismiss();
                });
        rtlify(currentSnack);
        makeUndismissable(currentSnack);

        sticky504Shown = true;
        currentSnack.show();
    }

    /**
     * A short green confirmation with white text; no action is set, so the action lookup only
     * recolors an unused view.
     */
    private void showOkSnack(Activity a) {
        if (currentSnack != null && currentSnack.isShown()) currentSnack.dismiss();
        Snackbar s = Snackbar.make(a.findViewById(android.R.id.content),
                "اتصال مناسب است ✓", Snackbar.LENGTH_SHORT);
        rtlify(s);
        View v = s.getView();
        v.setBackgroundColor(ContextCompat.getColor(a, R.color.green_500));
        TextView tv = v.findViewById(com.google.android.material.R.id.snackbar_text);
        if (tv != null) tv.setTextColor(Color.WHITE);
        TextView action = v.findViewById(com.google.android.material.R.id.snackbar_action);
        if (action != null) action.setTextColor(Color.WHITE);
        s.show();
    }

    /**
     * Setting isShownErrorSnack here suppresses the sticky 504 bar until the next onOk clears it.
     */
    private void showErrSnack(Activity a) {
        if (currentSnack != null && currentSnack.isShown()) currentSnack.dismiss();
        isShownErrorSnack=true;
        Snackbar s = Snackbar.make(a.findViewById(android.R.id.content),
                "اتصال مناسب نیست ✗", Snackbar.LENGTH_SHORT);
        rtlify(s);
        View v = s.getView();
        v.setBackgroundColor(ContextCompat.getColor(a, R.color.red_500));
        TextView tv = v.findViewById(com.google.android.material.R.id.snackbar_text);
        if (tv != null) tv.setTextColor(Color.WHITE);
        TextView action = v.findViewById(com.google.android.material.R.id.snackbar_action);
        if (action != null) action.setTextColor(Color.WHITE);
        s.show();
    }

    /**
     * Matches by prefix in the order listed, and falls back to a generic message that includes the
     * raw detail.
     */
    private String mapHttpToFa(String d) {
        if (d.startsWith("http 504")) return "اینترنت و ارتباط با سرور بسیار کند یا قطع است؛ ممکن است بارگذاری با کندی و اختلال همراه باشد.";
        if (d.startsWith("http 503")) return "سرویس موقتاً در دسترس نیست (503).";
        if (d.startsWith("http 502")) return "پاسخ نامعتبر از سرور واسط (502).";
        if (d.startsWith("http 500")) return "اشکال سمت سرور رخ داده است (500).";
        if (d.startsWith("http 429")) return "درخواست\u200cهای زیاد؛ کمی بعد دوباره تلاش کنید (429).";
        if (d.startsWith("http 401")) return "دسترسی نامعتبر؛ در حال تلاش برای ورود مجدد (401).";
        if (d.startsWith("http 0"))   return "اتصال برقرار نشد یا توسط شبکه/ مرورگر قطع شد.";
        if (d.startsWith("http 403")) return "اجازه دسترسی ندارید (403).";
        if (d.startsWith("http 404")) return "مورد درخواستی یافت نشد (404).";
        return "خطای شبکه/ سرور: " + d;
    }

    // Behavior that disables swipe dismiss
    public static class NoSwipeBehavior<V extends View> extends SwipeDismissBehavior<V> {
        /**
         * Every check returns false, so no touch ever starts a swipe-dismiss.
         */
        @Override public boolean canSwipeDismissView(@NonNull View child) { return false; }
        @Override public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) { return false; }
        @Override public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) { return false; }
    }
}
