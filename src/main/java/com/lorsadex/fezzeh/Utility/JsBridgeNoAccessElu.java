/*
 * Shows a single right-to-left Snackbar with a fixed no-access message when the web page reports
 * an error through onErrorFound. The message text comes from a string resource; the errorMsg
 * argument is not shown. errorDialogShown blocks any further Snackbar until resetErrorDialogFlag
 * is called, and dismissing the Snackbar does not clear it. Most of the method reshapes the
 * Material Snackbar layout so the message can wrap over many lines, with the action button placed
 * on its own row below it, aligned to the end.
 */
package com.lorsadex.fezzeh.Utility;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;
import com.lorsadex.fezzeh.R;

import java.lang.ref.WeakReference;

public class JsBridgeNoAccessElu {

    private static final String TAG = "bales";

    private final WeakReference<Activity> actRef;

    /**
     * Set on the UI thread once a Snackbar has been shown, and cleared only by
     * resetErrorDialogFlag.
     */
    private boolean errorDialogShown = false;
    private Snackbar currentSnack;

    public JsBridgeNoAccessElu(Activity activity) {
        actRef = new WeakReference<>(activity);
    }
    @JavascriptInterface
    public void onErrorFound(String errorMsg) {
        Activity act = actRef.get();
        // With no activity the error is dropped and the flag stays unchanged.
        if (act == null) return;

        // Views may only be touched on the UI thread, so all Snackbar work is posted there.
        act.runOnUiThread(() -> {
            if (errorDialogShown) return;
            errorDialogShown = true;

            if (currentSnack != null && currentSnack.isShown()) {
                currentSnack.dismiss();
            }

            currentSnack = Snackbar.make(
                    act.findViewById(android.R.id.content),
                    act.getString(R.string.message_no_access_elu),
                    Snackbar.LENGTH_INDEFINITE
            );

            // The button only dismisses the Snackbar; errorDialogShown stays true.
            currentSnack.setAction("متوجه شدم", v -> currentSnack.dismiss());

            View snackView = currentSnack.getView();

            // Stretches the Snackbar to full width, with a height that follows its content.
            ViewGroup.LayoutParams vlp = snackView.getLayoutParams();
            if (vlp != null) {
                vlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                vlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                snackView.setLayoutParams(vlp);
            }

            // A minimum height of 0 lets a short message produce a short bar.
            snackView.setMinimumHeight(0);

            TextView tvMessage = snackView.findViewById(com.google.android.material.R.id.snackbar_text);
            TextView tvAction = snackView.findViewById(com.google.android.material.R.id.snackbar_action);

            if (tvMessage != null) {
                tvMessage.setText(act.getString(R.string.message_no_access_elu));
                tvMessage.setSingleLine(false);
                tvMessage.setMaxLines(50);
                tvMessage.setMinLines(1);
                tvMessage.setEllipsize(null);
                tvMessage.setHorizontallyScrolling(false);
                tvMessage.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                tvMessage.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                tvMessage.setIncludeFontPadding(true);

                ViewGroup.LayoutParams lp = tvMessage.getLayoutParams();
                // Width and weight are changed only when the parent uses LinearLayout params;
                // weight 0 stops the message from sharing row space with the action button.
                if (lp instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) lp;
                    lparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lparams.weight = 0f;
                    tvMessage.setLayoutParams(lparams);
                }
            }

            if (tvAction != null) {
                tvAction.setSingleLine(true);
                tvAction.setMaxLines(1);
                tvAction.setEllipsize(null);
                tvAction.setGravity(Gravity.CENTER);
                tvAction.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }

            // Finds the first LinearLayout child, switches it to vertical so the action sits under
            // the message, and replaces the earlier params. The loop stops after the first match.
            if (snackView instanceof ViewGroup) {
                ViewGroup snackGroup = (ViewGroup) snackView;

                for (int i = 0; i < snackGroup.getChildCount(); i++) {
                    View child = snackGroup.getChildAt(i);

                    if (child instanceof LinearLayout) {
                        LinearLayout linearLayout = (LinearLayout) child;

                        linearLayout.setOrientation(LinearLayout.VERTICAL);

                        if (tvMessage != null) {
                            LinearLayout.LayoutParams messageLp =
                                    new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT
                                    );
                            messageLp.gravity = Gravity.RIGHT;
                            tvMessage.setLayoutParams(messageLp);
                        }

                        if (tvAction != null) {
                            LinearLayout.LayoutParams actionLp =
                                    new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT
                                    );
                            actionLp.gravity = Gravity.END;
                            tvAction.setLayoutParams(actionLp);
                        }

                        break;
                    }
                }
            }

            // Applied before show so the first layout pass already uses the right-to-left
            // direction.
            rtlify(currentSnack);
            currentSnack.show();

            // Runs after show, so it raises the line limit back to 50, overriding the limit of 3
            // that rtlify set, and then forces a new layout.
            snackView.post(() -> {
                if (tvMessage != null) {
                    tvMessage.setSingleLine(false);
                    tvMessage.setMaxLines(50);
                    tvMessage.setEllipsize(null);
                    tvMessage.setHorizontallyScrolling(false);
                    tvMessage.invalidate();
                    tvMessage.requestLayout();

                }
            });
        });
    }

    public void resetErrorDialogFlag() {
        errorDialogShown = false;
    }

    /**
     * Sets the Snackbar and its action button to right-to-left layout, and right-to-left text for
     * the message. It caps the message at 3 lines, which the posted block in onErrorFound later
     * lifts.
     */
    private void rtlify(Snackbar snack) {
        View v = snack.getView();
        ViewCompat.setLayoutDirection(v, ViewCompat.LAYOUT_DIRECTION_RTL);

        TextView msg = v.findViewById(com.google.android.material.R.id.snackbar_text);
        if (msg != null) {
            msg.setTextDirection(View.TEXT_DIRECTION_RTL);
            msg.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            msg.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            msg.setMaxLines(3);
        }

        TextView action = v.findViewById(com.google.android.material.R.id.snackbar_action);
        if (action != null) {
            ViewCompat.setLayoutDirection(action, ViewCompat.LAYOUT_DIRECTION_RTL);
            action.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }
}
