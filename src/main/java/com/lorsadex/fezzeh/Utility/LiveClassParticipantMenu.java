/*
 * Builds a fresh two-item popup on each show and centres it on the visible part of an anchor view,
 * clamped inside the window's visible display frame with an 8 dp margin. Only one popup is tracked
 * in showing: a new show dismisses the previous one, and the dismiss listener clears the field
 * only if it still refers to that popup. Choosing an item dismisses the popup before running its
 * action. show returns without showing anything if the activity is ending, the anchor is detached
 * or hidden, or the frame is too small.
 */
package com.lorsadex.fezzeh.Utility;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.lorsadex.fezzeh.R;

/** Shows a small popup menu of participant actions centred on the tapped view. */
public final class LiveClassParticipantMenu {
    private final AppCompatActivity activity;
    /**
     * The popup currently open, or null.
     */
    private PopupWindow showing;

    public LiveClassParticipantMenu(AppCompatActivity activity) { this.activity = activity; }

    /**
     * The field is cleared before dismissing, so the dismiss listener finds nothing left to clear.
     */
    public void dismiss() { PopupWindow window = showing; showing = null; if (window != null) window.dismiss(); }

    public void show(View anchor, String approve, boolean approveEnabled, Runnable approveAction,
                     String remove, boolean removeEnabled, Runnable removeAction) {
        if (activity.isFinishing() || activity.isDestroyed() || !anchor.isAttachedToWindow()) return;
        // Gives the visible part of the anchor in its own coordinates; a false result means none
        // of it is visible.
        Rect visible = new Rect(); if (!anchor.getLocalVisibleRect(visible)) return;
        int[] location = new int[2]; anchor.getLocationInWindow(location); visible.offset(location[0], location[1]);
        android.view.Window window = activity.getWindow(); View root = window.getDecorView();
        Rect frame = new Rect(); root.getWindowVisibleDisplayFrame(frame);
        int[] rootScreen = new int[2], rootWindow = new int[2];
        root.getLocationOnScreen(rootScreen); root.getLocationInWindow(rootWindow);
        // The display frame is in screen coordinates. Shifting it by the decor view's
        // window-minus-screen offset puts it in window coordinates, the same space as the anchor
        // rect.
        frame.offset(rootWindow[0] - rootScreen[0], rootWindow[1] - rootScreen[1]);
        // intersect also clips the anchor rect to the frame, so the centre below comes from the
        // part inside it.
        if (!visible.intersect(frame)) return;

        // Width is 200 dp, narrowed on small frames; maxHeight leaves the margin above and below.
        int margin = dp(8), width = Math.min(dp(200), frame.width() - margin * 2);
        int maxHeight = frame.height() - margin * 2; if (width <= 0 || maxHeight <= 0) return;
        // Replaces any popup already open.
        dismiss();
        LinearLayout menu = new LinearLayout(activity);
        menu.setOrientation(LinearLayout.VERTICAL); menu.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        menu.setPadding(0, dp(4), 0, dp(4));
        ScrollView scrollView = new ScrollView(activity); scrollView.addView(menu, new ViewGroup.LayoutParams(-1, -2));
        PopupWindow popup = new PopupWindow(scrollView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        TypedArray colors = activity.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        int background = colors.getColor(0, Color.WHITE); colors.recycle();
        GradientDrawable shape = new GradientDrawable(); shape.setColor(background); shape.setCornerRadius(dp(12));
        popup.setBackgroundDrawable(shape); popup.setElevation(dp(8));
        popup.setOutsideTouchable(true); popup.setClippingEnabled(true);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popup.setAnimationStyle(0); popup.setEnterTransition(null); popup.setExitTransition(null);
        addItem(menu, popup, approve, approveEnabled, approveAction);
        addItem(menu, popup, remove, removeEnabled, removeAction);
        // Measures the content at the fixed width and at most maxHeight, so long content scrolls
        // instead of overflowing. The measured height then sets the popup height used for
        // placement.
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
        int height = scrollView.getMeasuredHeight(); popup.setHeight(height);
        // Centres on the anchor, then clamps. With frame 0 to 1080, margin 24, width 600 and
        // anchor centre 1000: min(700, 456) = 456, max(24, 456) = 456.
        int x = Math.max(frame.left + margin, Math.min(visible.centerX() - width / 2,
                frame.right - margin - width));
        int y = Math.max(frame.top + margin, Math.min(visible.centerY() - height / 2,
                frame.bottom - margin - height));
        // Clears showing only if it still points at this popup, so a late dismissal of a replaced
        // popup leaves the newer one tracked.
        popup.setOnDismissListener(() -> { if (showing == popup) showing = null; });
        showing = popup; popup.showAtLocation(root, Gravity.TOP | Gravity.LEFT, x, y);
    }

    private void addItem(LinearLayout menu, PopupWindow popup, String label, boolean enabled,
                         Runnable action) {
        TextView item = new TextView(activity);
        item.setTypeface(ResourcesCompat.getFont(activity, R.font.iran));
        item.setText(label); item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // At least 48 dp tall for touch.
        item.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); item.setMinHeight(dp(48));
        item.setPadding(dp(16), dp(10), dp(16), dp(10));
        TypedValue ripple = new TypedValue();
        // Uses the theme's selectable background for press feedback when the attribute resolves to
        // a resource.
        if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
                && ripple.resourceId != 0) item.setBackgroundResource(ripple.resourceId);
        // Disabled items stay listed at half opacity and ignore clicks.
        item.setEnabled(enabled); item.setAlpha(enabled ? 1f : 0.5f);
        // action is run unchecked, so an enabled item needs a non-null action.
        item.setOnClickListener(view -> { popup.dismiss(); action.run(); });
        menu.addView(item, new LinearLayout.LayoutParams(-1, -2));
    }

    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
}
