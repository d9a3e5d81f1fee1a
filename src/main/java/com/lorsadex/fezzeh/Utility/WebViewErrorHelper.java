/*
 * Shows a single indefinite, right-to-left Snackbar with the MSG text and a retry action over an
 * activity's content view, and dismisses it on request. The current field holds the last Snackbar,
 * so a new error replaces the visible one instead of stacking. Both public methods return early
 * for a finishing or destroyed activity and post their view work to the UI thread.
 */
package com.lorsadex.fezzeh.Utility;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.google.android.material.R;
import com.google.android.material.snackbar.Snackbar;

public class WebViewErrorHelper {
    public static final String MSG = "\u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u06cc\u0627 \u067e\u0627\u0633\u062e\u200c\u062f\u0647\u06cc \u0633\u0631\u0648\u0631 \u0642\u0637\u0639 \u0645\u06cc\u200c\u0628\u0627\u0634\u062f\u061b";

    /**
     * Read and replaced by showError, the retry click and dismiss, all on the UI thread.
     */
    private Snackbar current;
    private static final String TAG = "bales";

    /**
     * Retry dismisses the bar and runs retryAction, or reloads webView when none is given. Any
     * Throwable while building or showing the bar is swallowed, so such a failure shows nothing.
     */
    public void showError(final Activity activity,
                          final WebView webView,
                          @Nullable final Runnable retryAction) {

        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                View contentView = activity.findViewById(android.R.id.content);
                if (contentView == null) return;

                // بستن قبلی
                if (current != null && current.isShown()) {
                    current.dismiss();
                }

                current = Snackbar.make(contentView, MSG, Snackbar.LENGTH_INDEFINITE)
                        .setAction("\u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647", v -> {
                            if (current != null && current.isShown()) current.dismiss();
                            if (retryAction != null) retryAction.run();
                            else webView.reload();
                        });

                rtlify(current);
                current.show();

            } catch (Throwable t) {
            }
        });
    }

    // بستن فقط Snackbar
    public void dismiss(final Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (current != null && current.isShown()) current.dismiss();
        });
    }

    // RTL برای Snackbar
    private void rtlify(Snackbar sb) {
        View snackView = sb.getView();
        ViewCompat.setLayoutDirection(snackView, ViewCompat.LAYOUT_DIRECTION_RTL);

        // R is the Material library's, so these ids name the message and action views inside the
        // Snackbar's own layout. Either may be absent, hence the null checks.
        TextView tvMsg = snackView.findViewById(R.id.snackbar_text);
        if (tvMsg != null) {
            tvMsg.setTextDirection(View.TEXT_DIRECTION_RTL);
            tvMsg.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            tvMsg.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            // Lets a long message wrap over up to four lines.
            tvMsg.setMaxLines(4);
        }

        TextView tvAction = snackView.findViewById(R.id.snackbar_action);
        if (tvAction != null) {
            ViewCompat.setLayoutDirection(tvAction, ViewCompat.LAYOUT_DIRECTION_RTL);
            tvAction.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }
}
