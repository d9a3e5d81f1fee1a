/*
 * Builds and shows a modal, right-to-left call prompt from the shared general dialog layout. It
 * hides that layout's single OK button and adds a row of two equal-width colored cards that accept
 * or decline the call. callAction builds each card as a clickable MaterialCardView with an icon
 * over a label. action builds a MaterialButton that createEndButton reshapes into a full-width
 * end-call button for use elsewhere. show wires both cards to a shared close step that disables
 * them and dismisses the dialog before running the caller's callback, then sizes the window after
 * it is shown.
 */
package com.lorsadex.fezzeh.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.lorsadex.fezzeh.R;

/** Narrow dialog that keeps the call prompt and its actions together. */
public final class AnsweringCallDialog {
    /**
     * Green fill for the accept card; END_COLOR below is the red shared by the decline card and
     * the end-call button.
     */
    private static final int ACCEPT_COLOR = Color.rgb(21, 128, 61);
    private static final int END_COLOR = Color.rgb(198, 40, 40);

    /**
     * No instances are created; every member is static.
     */
    private AnsweringCallDialog() {
    }

    /**
     * Converts density-independent pixels to whole pixels using the screen density, rounding to
     * the nearest integer; for example 14 dp at density 2.75 gives 38.5, which rounds to 39 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a white-on-color button with the icon stacked above the text, the bundled font and an
     * 84 dp minimum height. Insets and minimum widths are zeroed so the button's size comes only
     * from its padding and content.
     */
    private static MaterialButton action(Activity activity, String text,
                                         int icon, int color) {
        MaterialButton button = new MaterialButton(activity);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(ResourcesCompat.getFont(activity, R.font.iran), Typeface.NORMAL);
        button.setTextColor(Color.WHITE);
        button.setBackgroundTintList(ColorStateList.valueOf(color));
        button.setStrokeWidth(0);
        button.setCornerRadius(dp(activity, 14));
        button.setIconResource(icon);
        button.setIconTint(ColorStateList.valueOf(Color.WHITE));
        button.setIconSize(dp(activity, 26));
        button.setIconPadding(dp(activity, 8));
        button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_TOP);
        button.setMinimumWidth(0);
        button.setMinWidth(0);
        button.setMinHeight(dp(activity, 84));
        button.setInsetTop(0);
        button.setInsetBottom(0);
        button.setPaddingRelative(dp(activity, 8), dp(activity, 12),
                dp(activity, 8), dp(activity, 12));
        // The ripple is white at about one-fifth opacity (alpha 0x33 of 0xFF), so press feedback
        // shows on both fill colors.
        button.setRippleColor(ColorStateList.valueOf(0x33FFFFFF));
        return button;
    }

    /**
     * Builds a card that looks and acts like a button. The card is the single clickable, focusable
     * node and carries the text as its content description. Its icon and label are hidden from
     * accessibility, so a screen reader announces the action once.
     */
    private static MaterialCardView callAction(Activity activity,
                                               String text, int icon, int color) {
        MaterialCardView button = new MaterialCardView(activity);
        button.setRadius(dp(activity, 14));
        button.setCardElevation(dp(activity, 1));
        button.setCardBackgroundColor(color);
        button.setStrokeWidth(0);
        button.setUseCompatPadding(false);
        button.setPreventCornerOverlap(false);
        button.setRippleColor(ColorStateList.valueOf(0x33FFFFFF));
        button.setClickable(true);
        button.setFocusable(true);
        button.setContentDescription(text);
        // Reporting the Button class name makes accessibility services announce the card as a
        // button rather than as a generic view.
        button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                                                           AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });

        // The 84 dp minimum height and the padding match the values used in action, so both action
        // styles size alike.
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setMinimumHeight(dp(activity, 84));
        content.setPadding(dp(activity, 8), dp(activity, 12),
                dp(activity, 8), dp(activity, 12));

        ImageView iconView = new ImageView(activity);
        iconView.setImageResource(icon);
        iconView.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dp(activity, 26), dp(activity, 26));
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(iconView, iconParams);

        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextSize(14);
        label.setTypeface(ResourcesCompat.getFont(activity, R.font.iran),
                Typeface.NORMAL);
        label.setTextColor(Color.WHITE);
        // The label is forced right-to-left so its text lays out correctly whatever the device
        // locale is.
        label.setTextDirection(View.TEXT_DIRECTION_RTL);
        label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, 0, 0, 0);
        label.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A full-width label lets centered alignment span the whole card, so longer text wraps
        // inside the card.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = dp(activity, 8);
        content.addView(label, labelParams);

        // MaterialCardView is a FrameLayout, so the content takes FrameLayout parameters: full
        // width, with height from its content.
        button.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Starts from action, then overrides the result into a compact horizontal button: icon beside
     * the text, 22 dp icon, 48 dp minimum height. It ends with LinearLayout parameters that fill
     * the width with 12 dp side margins.
     */
    public static MaterialButton createEndButton(Activity activity) {
        MaterialButton end = action(activity, "پایان تماس",
                R.drawable.ic_call_end, END_COLOR);
        end.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        end.setIconSize(dp(activity, 22));
        end.setMinHeight(dp(activity, 48));
        end.setPaddingRelative(dp(activity, 16), dp(activity, 8),
                dp(activity, 16), dp(activity, 8));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int inset = dp(activity, 12);
        params.setMargins(inset, dp(activity, 4), inset, dp(activity, 8));
        end.setLayoutParams(params);
        return end;
    }

    /**
     * Returns null and shows nothing when the activity is finishing or destroyed, because a window
     * must not be attached to an activity that is going away. Otherwise it returns a dialog that
     * is already showing. Either callback may be null, and then a tap only closes the dialog.
     */
    public static AlertDialog show(Activity activity, Runnable accept,
                                   Runnable end) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        // With a null parent, the root view's own layout parameters are ignored and the dialog
        // supplies the container. The layout must contain dialogTitle, dialogMessage and btn_ok.
        View dialogView = activity.getLayoutInflater()
                .inflate(R.layout.dialog_general, null);
        // Child views inherit the right-to-left direction set on the root.
        dialogView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        TextView title = dialogView.findViewById(R.id.dialogTitle);
        TextView message = dialogView.findViewById(R.id.dialogMessage);
        title.setText("تماس کارشناس");
        message.setText("کارشناس آمادهٔ گفت‌وگو با شماست.\n"
                + "این تماس ضبط می‌شود.\n"
                + "آمادهٔ صحبت هستید؟");
        Typeface iran = ResourcesCompat.getFont(activity, R.font.iran);
        title.setTypeface(iran, Typeface.BOLD);
        message.setTypeface(iran, Typeface.NORMAL);
        title.setTextDirection(View.TEXT_DIRECTION_RTL);
        message.setTextDirection(View.TEXT_DIRECTION_RTL);
        message.setLineSpacing(dp(activity, 4), 1f);

        // The stock OK button is hidden, not removed. Its parent must be a LinearLayout or the
        // cast throws, and the new action row is appended after it.
        View ok = dialogView.findViewById(R.id.btn_ok);
        ok.setVisibility(View.GONE);
        LinearLayout buttonContainer = (LinearLayout) ok.getParent();
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // In a right-to-left horizontal row the first child, the accept card, sits on the right
        // and the decline card on the left.
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = dp(activity, 24);
        buttonContainer.addView(row, rowParams);

        MaterialCardView acceptCard = callAction(activity, "پذیرش تماس",
                R.drawable.ic_phone_call, ACCEPT_COLOR);
        MaterialCardView endCard = callAction(activity, "رد تماس",
                R.drawable.ic_call_end, END_COLOR);
        // Zero width with weight 1 on each card splits the row equally; the 6 dp end margin on
        // accept and the 6 dp start margin on decline leave a 12 dp gap.
        LinearLayout.LayoutParams acceptParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        acceptParams.setMarginEnd(dp(activity, 6));
        LinearLayout.LayoutParams endParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        endParams.setMarginStart(dp(activity, 6));
        row.addView(acceptCard, acceptParams);
        row.addView(endCard, endParams);

        // The dialog cannot be cancelled by back press or by touching outside, so it closes only
        // through one of the two cards.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setCancelable(false)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // Both cards are disabled before the dialog is dismissed, so a second quick tap on either
        // card cannot run another callback.
        Runnable closeAfterChoice = () -> {
            acceptCard.setEnabled(false);
            endCard.setEnabled(false);
            dialog.dismiss();
        };
        acceptCard.setOnClickListener(v -> {
            closeAfterChoice.run();
            if (accept != null) {
                accept.run();
            }
        });
        endCard.setOnClickListener(v -> {
            closeAfterChoice.run();
            if (end != null) {
                end.run();
            }
        });
        // The window is adjusted after show; if getWindow returns null, the styling and sizing
        // steps are skipped.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // Removing the default window background leaves only the inflated layout drawn over
            // the 50% dim.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.50f);
            // The width is 400 dp or the screen width minus 40 dp, whichever is smaller; for
            // example, a 360 dp screen at density 2 gives min(800, 720 − 80) = 640 px.
            int maxWidth = dp(activity, 400);
            window.setLayout(Math.min(maxWidth,
                    activity.getResources().getDisplayMetrics().widthPixels
                            - dp(activity, 40)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }
}
