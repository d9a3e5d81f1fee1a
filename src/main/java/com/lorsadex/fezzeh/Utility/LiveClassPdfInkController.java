/*
 * Coordinates a shared PDF whiteboard for one class: it builds a floating tool dock, turns local
 * canvas strokes into ink operations sent over the classroom channel, and turns incoming ink
 * snapshots and pointer events back into canvas state. The host calls bind, controls, foreground,
 * loading and display as the session, permissions, lifecycle and visible page change. Each of
 * these resets or refetches the revision-tracked snapshot, and each ends in update, which
 * recomputes dock visibility, button states and canvas modes from the shared flags. Only one ink
 * operation is in flight at a time. It is tracked by a request id until the channel confirms it or
 * reports an error. A 10-second poll refetches ink while the screen is in the foreground.
 */
package com.lorsadex.fezzeh.Utility;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.TooltipCompat;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.lorsadex.fezzeh.Model.LiveClassPdfInk;
import com.lorsadex.fezzeh.Model.LiveClassPdfPointer;
import com.lorsadex.fezzeh.livekit.LiveKitClassroomChannel;

import java.util.UUID;

/**
 * Owns classroom whiteboard commands, the tool dock, and reconciliation of whiteboard revisions.
 */
public final class LiveClassPdfInkController {
    private final AppCompatActivity activity;
    private final int classId;
    private final long auth;
    private final LiveClassPdfCanvas canvas;
    private final LinearLayout tools;
    private final FrameLayout dock;
    private final Typeface font;
    /**
     * All pointer expiry and ink polling is posted here, so the runnables run on the UI thread
     * alongside the view updates.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private AppCompatImageButton hand, pen, eraser, colorButton;
    private AppCompatImageButton thinButton, wideButton;
    private LiveKitClassroomChannel channel;
    private FrameLayout fullscreenHost;
    private Dialog chooser;
    private String tool = "hand", color = "#1565C0";
    /**
     * Stroke width, set to 0.003 by the thin button and 0.006 by the wide one; update compares
     * against exactly these two values to mark which button is selected.
     */
    private float width = 0.003f;
    /**
     * manager allows drawing, allowed allows viewing ink, loaded means a page is displayed, ready
     * means an ink snapshot has been received for it, and foreground mirrors the lifecycle.
     */
    private boolean manager, allowed, loaded, ready, destroyed, foreground;
    private long session, file;
    private int page;
    /**
     * Revision of the snapshot currently on the canvas, or -1 when none is known, in which case
     * the next getInk asks for a full snapshot.
     */
    private long revision = -1;
    /**
     * pending holds the request id of the one ink operation awaiting confirmation.
     * remotePointerSender remembers who last showed a remote pointer, so only that sender's hide
     * event clears it.
     */
    private String pending, remotePointerSender;
    /**
     * Starting at -55 makes the first pointer move always pass the 55 ms throttle in sendPointer.
     */
    private long lastPointerSent = -55;
    private final Runnable expirePointer = this::clearPointer;
    private Toast errorToast;
    /**
     * The poll refetches ink and then reposts itself; schedule decides whether a next run is
     * actually queued.
     */
    private final Runnable poll = () -> {
        refresh();
        schedule();
    };

    /**
     * Builds the dock as a rounded panel that holds a horizontally scrolling row of 48dp buttons
     * in creation order. It hooks the canvas callbacks, then starts with both permissions off so
     * the dock is hidden and the canvas is read-only.
     */
    public LiveClassPdfInkController(AppCompatActivity activity, LiveClassPdfCanvas canvas,
                                     LinearLayout unusedSharedToolHost, Typeface font, int classId, long auth) {
        this.activity = activity;
        this.canvas = canvas;
        this.font = font;
        this.classId = classId;
        this.auth = auth;
        dock = new FrameLayout(activity);
        dock.setBackground(rounded(0xee111111));
        dock.setPadding(dp(6), dp(6), dp(6), dp(6));
        dock.setElevation(dp(8));
        tools = new LinearLayout(activity);
        tools.setGravity(Gravity.CENTER_VERTICAL);
        // The row and its scroller are laid out right-to-left, so the first button created, hand,
        // sits at the right end.
        tools.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        HorizontalScrollView horizontal = new HorizontalScrollView(activity);
        horizontal.setHorizontalScrollBarEnabled(false);
        horizontal.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        horizontal.addView(tools);
        dock.addView(horizontal, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        hand = button(LiveClassPdfToolIcon.HAND,
                "اشاره برای همهٔ کلاس", () -> select("hand"));
        pen = button(LiveClassPdfToolIcon.PEN, "قلم", () -> select("pen"));
        eraser = button(LiveClassPdfToolIcon.ERASER, "پاک‌کن", () -> select("eraser"));
        colorButton = button(LiveClassPdfToolIcon.COLOR, "رنگ قلم: آبی", this::colors);
        thinButton = button(LiveClassPdfToolIcon.THIN, "قلم باریک", () -> {
            width = 0.003f;
            select("pen");
        });
        wideButton = button(LiveClassPdfToolIcon.WIDE, "قلم پهن", () -> {
            width = 0.006f;
            select("pen");
        });
        // The canvas reports pointer moves to sendPointer and completed drawing operations to
        // send; send's boolean tells the canvas whether the operation was accepted.
        canvas.pointerListener(this::sendPointer);
        canvas.listener(this::send);
        controls(false, false);
        show("");
    }

    /**
     * Moves the dock into the given full-screen host, or detaches it when host is null. Detaching
     * it also closes the color chooser, and update then hides the dock, because it needs a
     * non-null fullscreenHost.
     */
    public void fullscreen(FrameLayout host) {
        if (dock.getParent() instanceof ViewGroup) {
            ((ViewGroup) dock.getParent()).removeView(dock);
        }
        fullscreenHost = host;
        if (host != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params.leftMargin = params.rightMargin = dp(8);
            params.bottomMargin = dp(12);
            host.addView(dock, params);
            // Scrolling waits for layout so the row width is known. The host check skips the
            // scroll if the dock has since moved elsewhere.
            dock.post(() -> {
                if (fullscreenHost == host) ((HorizontalScrollView) tools.getParent()).fullScroll(
                        View.FOCUS_RIGHT);
            });
        } else if (chooser != null) {
            chooser.dismiss();
        }
        update();
    }

    /**
     * Adds system insets to the base margins of 8dp at the sides and 12dp at the bottom. For
     * example, a 24px bottom inset at density 2 gives a bottom margin of 24 + 24 = 48px. Unchanged
     * margins return early to avoid a relayout.
     */
    public void insets(int start, int end, int bottom) {
        if (fullscreenHost == null) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dock.getLayoutParams();
        int safeStart = dp(8) + start, safeEnd = dp(8) + end,
                safeBottom = dp(12) + bottom;
        if (params.leftMargin == safeStart
                && params.rightMargin == safeEnd && params.bottomMargin == safeBottom) {
            return;
        }
        params.leftMargin = safeStart;
        params.rightMargin = safeEnd;
        params.bottomMargin = safeBottom;
        dock.setLayoutParams(params);
    }

    /**
     * Gate used before any network call, toast or UI state change: false after destroy, while the
     * activity finishes, or once the auth token passed at construction is no longer the active
     * session.
     */
    private boolean current() {
        return !destroyed && !activity.isFinishing() && !activity.isDestroyed()
                && AppAuthSession.isCurrent(auth);
    }

    /**
     * detach drops the old channel's listeners and any pending operation. A different session id
     * also wipes the drawn ink, while the same session keeps it on screen until the refetch from
     * refresh replaces it.
     */
    public void bind(LiveKitClassroomChannel newChannel, long newSession) {
        detach();
        if (session != newSession) {
            session = newSession;
            revision = -1;
            ready = false;
            canvas.clearInk();
        }
        channel = newChannel;
        channel.setPdfPointerListener(this::receivedPointer);
        channel.setInkListener(this::received, this::finished);
        refresh();
        schedule();
    }

    public void detach() {
        canvas.pointingEnabled(false);
        clearPointer();
        if (channel != null) {
            channel.setInkListener(null, null);
            channel.setPdfPointerListener(null);
        }
        channel = null;
        pending = null;
        ready = false;
        revision = -1;
        canvas.settled();
        main.removeCallbacks(poll);
        update();
    }

    public void controls(boolean canManage, boolean canView) {
        // Only a false-to-true change of view permission forces a full refetch with revision -1,
        // since ink may have changed while it was hidden.
        boolean becameVisible = canView && !allowed;
        manager = canManage;
        allowed = canView;
        if (!manager) tool = "hand";
        if (becameVisible && channel != null) {
            ready = false;
            revision = -1;
            refresh();
        }
        update();
    }

    /**
     * Leaving the foreground hides the remote pointer and closes the chooser. schedule then
     * cancels the poll because foreground is false, and re-arms it on return.
     */
    public void foreground(boolean active) {
        foreground = active;
        if (!active) {
            clearPointer();
            if (chooser != null) chooser.dismiss();
        }
        schedule();
        update();
    }

    /**
     * Called while a page is being rendered: it blocks drawing and pointing until display marks
     * the page loaded.
     */
    public void loading() {
        loaded = false;
        canvas.pointingEnabled(false);
        clearPointer();
        canvas.writable(false);
    }

    /**
     * Only a real change of file or page discards the ink, the pending request and the revision,
     * then requests a fresh snapshot. Redisplaying the same page just re-enables the controls.
     */
    public void display(long selectedFile, int selectedPage) {
        boolean changed = file != selectedFile || page != selectedPage;
        file = selectedFile;
        page = selectedPage;
        loaded = true;
        if (changed) {
            clearPointer();
            revision = -1;
            ready = false;
            pending = null;
            canvas.clearInk();
            show("");
            refresh();
        }
        update();
        schedule();
    }

    /**
     * Returns to the no-file state. With file 0, refresh and schedule do nothing until display
     * sets a positive file id.
     */
    public void reset() {
        canvas.pointingEnabled(false);
        clearPointer();
        file = 0;
        revision = -1;
        ready = false;
        loaded = false;
        pending = null;
        canvas.clearInk();
        show("");
        update();
        main.removeCallbacks(poll);
    }

    /**
     * Sends the known revision so the other side can answer with an unchanged result instead of a
     * full snapshot.
     */
    private void refresh() {
        if (!current() || channel == null || file <= 0) return;
        channel.getInk(file, page, revision);
    }

    /**
     * Any queued poll is removed first, so repeated calls never stack more than one pending poll.
     */
    private void schedule() {
        main.removeCallbacks(poll);
        if (!current() || !foreground || file <= 0 || channel == null) return;
        main.postDelayed(poll, 10000);
    }

    /**
     * x == null means the pointer was lifted. It is always sent, and it resets the throttle. Moves
     * are limited to one per 55 ms: a move sent at 1000 ms drops one at 1030 ms and sends one at
     * 1060 ms.
     */
    private void sendPointer(Float x, Float y) {
        if (channel == null || file <= 0) return;
        if (x != null) {
            long now = SystemClock.elapsedRealtime();
            if (now - lastPointerSent < 55) return;
            lastPointerSent = now;
        } else {
            lastPointerSent = -55;
        }
        channel.sendPdfPointer(file, page, x, y);
    }

    /**
     * Ignores pointers for any other class, session, file or page, and any that arrive while
     * backgrounded or before the page has loaded.
     */
    private void receivedPointer(LiveClassPdfPointer pointer) {
        if (!current() || !foreground || !loaded || pointer.classId != classId
                || pointer.sessionId != session || pointer.fileId != file || pointer.pageIndex != page) {
            return;
        }
        // A visible pointer restarts an 1800 ms expiry, so it disappears if updates stop. A hide
        // event only clears the pointer when it comes from the sender currently shown, so one
        // sender cannot erase another's pointer.
        if (pointer.visible()) {
            remotePointerSender = pointer.sender;
            canvas.showRemotePointer(pointer.x, pointer.y);
            main.removeCallbacks(expirePointer);
            main.postDelayed(expirePointer, 1800);
        } else if (pointer.x == null && pointer.y == null
                && pointer.sender.equals(remotePointerSender)) {
            clearPointer();
        }
    }

    private void clearPointer() {
        main.removeCallbacks(expirePointer);
        remotePointerSender = null;
        canvas.showRemotePointer(null, null);
    }

    /**
     * A snapshot for another file or page in this class and session triggers a refetch for the
     * current page. A snapshot from another class or session is dropped.
     */
    private void received(LiveClassPdfInk ink) {
        if (!current() || ink == null) return;
        if (!ink.validFor(classId, session, file, page)) {
            if (ink.classId == classId && ink.sessionId == session) refresh();
            return;
        }
        // Older revisions are dropped, but an equal revision is accepted, so the confirmation of
        // an unchanged snapshot can still settle the pending operation.
        if (ink.revision < revision) return;
        // An unchanged reply keeps the current strokes and revision but still counts for matching
        // the pending request below.
        if (!ink.unchanged) {
            revision = ink.revision;
            canvas.snapshot(ink.strokes);
            ready = true;
        }
        if (pending != null && pending.equals(ink.requestId)) {
            pending = null;
            canvas.settled();
            show("");
        }
        update();
    }

    /**
     * Every permission, lifecycle and readiness flag must hold, the dock must be in full screen,
     * and no other operation may be pending. Returning false tells the canvas the stroke was not
     * accepted.
     */
    private boolean send(LiveClassPdfInk.Operation operation) {
        if (!current() || !manager || !allowed || !loaded || !ready || !foreground
                || fullscreenHost == null || channel == null || pending != null) return false;
        // The request id is set before calling the channel so that a confirmation arriving at any
        // point can match it.
        pending = UUID.randomUUID().toString();
        if (!channel.setInk(file, page, revision, pending, new Gson().toJson(operation))) {
            // When the channel cannot take the message, the pending slot is freed at once, so the
            // user can retry.
            pending = null;
            show("ارتباط قلم آماده نیست؛ دوباره تلاش کنید.");
            update();
            return false;
        }
        update();
        return true;
    }

    /**
     * Confirmations for any request other than the pending one are ignored. On error the canvas is
     * settled and a fresh snapshot is fetched, so the local view catches up with the shared state.
     */
    private void finished(String requestId, String error) {
        if (!current() || pending == null || !pending.equals(requestId)) return;
        pending = null;
        canvas.settled();
        show(error == null ? "" : error);
        update();
        if (error != null) refresh();
    }

    /**
     * An empty message shows nothing. A new message cancels the previous toast so they don't queue
     * up.
     */
    private void show(String message) {
        if (message.isEmpty() || !current()) return;
        if (errorToast != null) errorToast.cancel();
        errorToast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        errorToast.show();
    }

    private void select(String value) {
        tool = value;
        update();
    }

    /**
     * Rebuilds all dock and canvas state from the flags, so every state change only needs to end
     * with this call. The dock is shown only to managers in the foreground with a full-screen
     * host.
     */
    private void update() {
        if (tools == null) return;
        dock.setVisibility(manager && foreground && fullscreenHost != null
                ? View.VISIBLE : View.GONE);
        boolean active = current() && foreground && fullscreenHost != null
                && allowed && loaded && ready && channel != null;
        for (int i = 0; i < tools.getChildCount(); i++) {
            View child = tools.getChildAt(i);
            if (child.isEnabled() != active) child.setEnabled(active);
        }
        // After the first loop, hand is re-enabled on its own rule: it only needs the page loaded
        // in the foreground, not a ready snapshot or a channel.
        boolean handActive = current() && foreground && loaded;
        if (hand.isEnabled() != handActive) hand.setEnabled(handActive);
        hand.setSelected("hand".equals(tool));
        pen.setSelected("pen".equals(tool));
        eraser.setSelected("eraser".equals(tool));
        thinButton.setSelected(width == 0.003f);
        wideButton.setSelected(width == 0.006f);
        // Disabled buttons fade to 35% opacity. Each icon gets a highlight color when selected,
        // plus the current pen color.
        for (int i = 0; i < tools.getChildCount(); i++) {
            AppCompatImageButton child = (AppCompatImageButton) tools.getChildAt(i);
            float alpha = child.isEnabled() ? 1f : 0.35f;
            if (child.getAlpha() != alpha) child.setAlpha(alpha);
            LiveClassPdfToolIcon icon = (LiveClassPdfToolIcon) child.getDrawable();
            icon.colors(child.isSelected() ? 0xff80deea : Color.WHITE, Color.parseColor(color));
        }
        // Non-managers and the non-full-screen view always get the hand tool, and writing also
        // stops while an operation is pending.
        canvas.tool(manager && fullscreenHost != null ? tool : "hand", color, width);
        canvas.writable(active && manager && pending == null);
        // Pointer broadcasting is on only for a manager holding the hand tool, with view
        // permission and a live channel.
        canvas.pointingEnabled(current() && manager && allowed && loaded && foreground
                && fullscreenHost != null && channel != null && "hand".equals(tool));
    }

    /**
     * Converts dp to pixels with rounding; at density 2.5, dp(6) gives 15.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private android.graphics.drawable.GradientDrawable rounded(int color) {
        android.graphics.drawable.GradientDrawable drawable =
                new android.graphics.drawable.GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(12));
        return drawable;
    }

    /**
     * Creates a tool button and appends it to the row, so the order of calls in the constructor is
     * the order of the row.
     */
    private AppCompatImageButton button(int kind, String label, Runnable action) {
        AppCompatImageButton item = new AppCompatImageButton(activity);
        item.setImageDrawable(new LiveClassPdfToolIcon(kind));
        item.setStateListAnimator(null);
        item.setImageTintList(null);
        item.setContentDescription(label);
        TooltipCompat.setTooltipText(item, label);
        item.setPadding(dp(12), dp(12), dp(12), dp(12));
        // The selected state gets a tinted rounded background. The white rounded mask keeps the
        // ripple inside the same corners.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_selected},
                rounded(0x334dd0e1));
        background.addState(new int[0], rounded(Color.TRANSPARENT));
        item.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x55ffffff), background, rounded(Color.WHITE)));
        tools.addView(item, new LinearLayout.LayoutParams(dp(48), dp(48)));
        item.setOnClickListener(view -> action.run());
        return item;
    }

    /**
     * The non-null chooser guard keeps a second dialog from opening. Choosing one of the three
     * colors stores its hex value, relabels the color button and switches to the pen.
     */
    private void colors() {
        if (chooser != null || !current()) return;
        Dialog dialog = new Dialog(activity);
        chooser = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout picker = new LinearLayout(activity);
        picker.setOrientation(LinearLayout.VERTICAL);
        picker.setPadding(24, 16, 24, 16);
        String[] names = {"مشکی", "قرمز", "آبی"};
        String[] values = {"#212121", "#D32F2F", "#1565C0"};
        for (int i = 0; i < names.length; i++) {
            MaterialButton item = new MaterialButton(activity);
            item.setTypeface(font);
            item.setText(names[i]);
            item.setTextColor(Color.WHITE);
            item.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(values[i])));
            picker.addView(item, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int selected = i;
            item.setOnClickListener(view -> {
                color = values[selected];
                colorButton.setContentDescription("رنگ قلم: " + names[selected]);
                TooltipCompat.setTooltipText(colorButton, "رنگ قلم: " + names[selected]);
                select("pen");
                dialog.dismiss();
            });
        }
        dialog.setContentView(picker);
        // Clears the field only if it still refers to this dialog, so a late dismiss of an old
        // dialog cannot clear a newer one.
        dialog.setOnDismissListener(dismissed -> {
            if (chooser == dialog) chooser = null;
        });
        dialog.show();
    }

    /**
     * Tears down in order: listeners and pending state, then the dock. destroyed is then set so
     * current() fails for anything still in flight, and all handler callbacks and canvas listeners
     * are dropped.
     */
    public void destroy() {
        detach();
        fullscreen(null);
        if (errorToast != null) errorToast.cancel();
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        if (chooser != null) chooser.dismiss();
        canvas.listener(null);
        canvas.pointerListener(null);
    }
}
