/*
 * Builds one dialog on the first show call and reuses it afterwards, updating the title, spinner
 * visibility and three optional buttons in place. The detail text is revealed by a main-thread
 * Handler runnable that adds two characters every 18 ms until the whole string is shown. When
 * touch exploration is on, the text is set at once instead. The fields fullText and characters
 * hold the animation's progress, so show restarts typing only when the text changes or the dialog
 * was not showing. hide cancels pending steps before dismissing, and cancelling the dialog runs
 * the close action from the latest show.
 */
package com.lorsadex.fezzeh.Utility;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.lorsadex.fezzeh.R;

/** Live-class status dialog with a typing message animation and up to three action buttons. */
public final class LiveClassFlowDialog {
    private final AppCompatActivity activity;
    private final Typeface appFont;
    /**
     * Bound to the main looper, so typing steps run on the UI thread that owns the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Dialog dialog;
    private TextView title, message;
    private ProgressBar progress;
    /**
     * Three fixed slots: create fills every slot, and show indexes them in step with its labels
     * and actions arrays.
     */
    private final MaterialButton[] buttons = new MaterialButton[3];
    private Runnable onBack;
    /**
     * Text currently being revealed; show compares a new detail against it to decide whether to
     * restart typing.
     */
    private String fullText = "";
    /**
     * Number of leading characters of fullText currently displayed.
     */
    private int characters;
    private final Runnable typing = new Runnable() {
        @Override public void run() {
            // Ends the chain once the dialog is no longer showing, so no step is re-posted after
            // hide or cancel.
            if (dialog == null || !dialog.isShowing()) return;
            // Advances by two and clamps to the length: for an 11-character text the shown lengths
            // are 2, 4, 6, 8, 10, 11, and the last step posts nothing further.
            characters = Math.min(fullText.length(), characters + 2);
            message.setText(fullText.substring(0, characters));
            if (characters < fullText.length()) handler.postDelayed(this, 18);
        }
    };

    public LiveClassFlowDialog(AppCompatActivity activity) {
        this.activity = activity;
        // Loaded once and shared by every text view and button built here.
        appFont = ResourcesCompat.getFont(activity, R.font.iran);
    }

    public void show(String headline, String detail, boolean working, Runnable closeAction,
              String oneLabel, Runnable oneAction, String twoLabel, Runnable twoAction,
              String threeLabel, Runnable threeAction) {
        // Calls on a finishing or destroyed activity are ignored rather than attaching a dialog to
        // it.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // create must run before title, progress, buttons and message are used below.
        if (dialog == null) create();
        onBack = closeAction; title.setText(headline); progress.setVisibility(working ? View.VISIBLE : View.GONE);
        String[] labels = {oneLabel, twoLabel, threeLabel};
        Runnable[] actions = {oneAction, twoAction, threeAction};
        for (int i = 0; i < buttons.length; i++) {
            // A null label hides that button, but its listener is still replaced below, so each
            // button always carries the action from this call.
            buttons[i].setVisibility(labels[i] == null ? View.GONE : View.VISIBLE);
            buttons[i].setText(labels[i]);
            final Runnable action = actions[i];
            // Each lambda captures its own copy of the action; a null action makes the click do
            // nothing.
            buttons[i].setOnClickListener(view -> { if (action != null) action.run(); });
        }
        // Evaluated before show changes isShowing. If a visible dialog gets the same detail, the
        // running or finished animation is left alone. detail must not be null, since equals is
        // called on it.
        boolean replace = !detail.equals(fullText) || !dialog.isShowing();
        if (!dialog.isShowing()) {
            dialog.show();
            Window window = dialog.getWindow();
            // The width is 400 dp, capped at the screen width minus 40 dp. At density 2 on a 720
            // px screen this gives min(800, 640) = 640 px.
            if (window != null) window.setLayout(
                    Math.min(dp(400), activity.getResources().getDisplayMetrics().widthPixels - dp(40)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        if (!replace) return;
        // Without this, a pending step from the old text would run alongside the new chain and
        // make typing advance twice as fast.
        handler.removeCallbacks(typing);
        fullText = detail;
        characters = 0;
        // The description always holds the full text, so accessibility services get it even while
        // only part is visible.
        message.setContentDescription(detail);
        AccessibilityManager accessibility = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibility != null && accessibility.isTouchExplorationEnabled()) message.setText(detail);
        else { message.setText(""); handler.post(typing); }
    }

    /** Stops the typing animation and dismisses the dialog. */
    public void hide() {
        handler.removeCallbacks(typing);
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Builds a white rounded card holding a scroll view, with a vertical right-to-left column of
     * eyebrow text, title, spinner, message and three outlined buttons.
     */
    private void create() {
        int ink = ContextCompat.getColor(activity, R.color.public_color_dark);
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside touches do not close the dialog. Other cancellation goes through the listener,
        // which reads onBack at cancel time and so runs the latest show's action.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(view -> { if (onBack != null) onBack.run(); });
        MaterialCardView surface = new MaterialCardView(activity);
        surface.setRadius(dp(22)); surface.setCardElevation(0f); surface.setCardBackgroundColor(Color.WHITE);
        surface.setStrokeWidth(dp(1)); surface.setStrokeColor(ContextCompat.getColor(activity, R.color.public_color));
        ScrollView scroller = new ScrollView(activity); LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL); layout.setGravity(Gravity.CENTER); layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        layout.setPadding(dp(24), dp(24), dp(24), dp(16));
        TextView eyebrow = text(12, ink); eyebrow.setText("\u06a9\u0644\u0627\u0633 \u0628\u0631\u062e\u0637");
        layout.addView(eyebrow, new LinearLayout.LayoutParams(-1, -2));
        title = text(20, ink); title.setTypeface(title.getTypeface(), Typeface.BOLD); title.setPadding(0, dp(10), 0, dp(12));
        layout.addView(title, new LinearLayout.LayoutParams(-1, -2));
        progress = new ProgressBar(activity); progress.setIndeterminateTintList(ColorStateList.valueOf(ink));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(32), dp(32));
        progressParams.bottomMargin = dp(12);
        layout.addView(progress, progressParams);
        // Reserves three lines of height, so a short message does not resize the card while it
        // types out.
        message = text(16, Color.rgb(69, 90, 100)); message.setMinLines(3); message.setLineSpacing(dp(4), 1f);
        message.setPadding(0, 0, 0, dp(12)); layout.addView(message, new LinearLayout.LayoutParams(-1, -2));
        for (int i = 0; i < buttons.length; i++) {
            MaterialButton button = new MaterialButton(activity, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
            button.setTextColor(ink); button.setCornerRadius(dp(12)); button.setMinHeight(dp(48));
            button.setTypeface(appFont, Typeface.NORMAL); button.setAllCaps(false);
            buttons[i] = button; LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(4); layout.addView(button, params);
        }
        scroller.setFillViewport(false);
        scroller.addView(layout); surface.addView(scroller, new ViewGroup.LayoutParams(-1, -2));
        dialog.setContentView(surface);
        // A transparent window background lets the card's rounded corners show over a 55% dim.
        Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(.55f); }
    }

    /**
     * Returns a centred, right-to-left text view in the shared font. The size goes to setTextSize,
     * which treats it as sp.
     */
    private TextView text(int sp, int color) {
        TextView view = new TextView(activity); view.setTypeface(appFont, Typeface.NORMAL); view.setTextSize(sp);
        view.setTextColor(color); view.setGravity(Gravity.CENTER); view.setTextDirection(View.TEXT_DIRECTION_RTL); return view;
    }

    /**
     * Rounds the scaled value: at density 2.75, dp(22) = round(60.5) = 61 px.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
}
