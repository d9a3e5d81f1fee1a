/*
 * Drives the live-class camera button and a floating panel of preview controls placed over the
 * screen container, using a bound media-service binder and a camera session. The flow starts with
 * `bind`, which adopts a session only when the service state matches this class, session id and
 * auth generation. After that, the button stops sharing, asks for the camera permission, or starts
 * a private preview. The panel then publishes the preview, switches between at most two offered
 * cameras, or cancels it. Each state change ends in `update`, which recomputes every view from the
 * session and the flags. `detach` releases the session, and `destroy` ends the controller for
 * good.
 */
package com.lorsadex.fezzeh.Utility;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.lorsadex.fezzeh.LiveClassMediaService;
import com.lorsadex.fezzeh.R;
import com.lorsadex.fezzeh.livekit.LiveKitCameraSession;

/** مدیریت پیش‌نمایش خصوصی، اشتراک‌گذاری و لغو پیش‌نمایش دوربین. */
public final class LiveClassCameraController {
    private final AppCompatActivity activity;
    private final int classId;
    private final boolean teacher;
    /**
     * Auth generation the controller belongs to; it must still be current for `AppAuthSession` and
     * must equal the service state's generation in `bind`.
     */
    private final long auth;
    private final Typeface font;
    private final ImageButton button;
    private final FrameLayout host;
    private final LinearLayout controls;
    private final TextView label;
    private final MaterialButton publish;
    private final MaterialButton change;
    private final MaterialButton cancel;
    /**
     * Registered in the constructor because AndroidX requires result launchers to be registered
     * before the activity is started.
     */
    private final ActivityResultLauncher<String> permission;

    /**
     * Service, session and session id are set by `bind` and cleared by `detach`; `foreground` is
     * true only between those calls.
     */
    private LiveClassMediaService.LocalBinder service;
    private LiveKitCameraSession session;
    private LiveClassFlowDialog chooser;
    private long sessionId;
    private boolean foreground;
    private boolean destroyed;
    private boolean accessAllowed;
    private boolean blocked;
    /**
     * True from the start of a cancel until its deferred stop step has run; `usable` is false for
     * that whole time.
     */
    private boolean cancellingPreview;
    /**
     * True while the system permission dialog is open, so the button and preview start stay
     * disabled until the result arrives.
     */
    private boolean permissionPending;
    private Runnable prepareCancel;
    private Runnable finishCancel;

    public LiveClassCameraController(AppCompatActivity activity, int classId, boolean teacher, long auth) {
        this.activity = activity;
        this.classId = classId;
        this.teacher = teacher;
        this.auth = auth;
        font = ResourcesCompat.getFont(activity, R.font.iran);
        button = activity.findViewById(R.id.live_class_camera);
        host = activity.findViewById(R.id.live_class_screen_container);
        controls = new LinearLayout(activity);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setGravity(Gravity.CENTER);
        controls.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        controls.setPadding(dp(8), dp(6), dp(8), dp(4));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xF5FFFFFF);
        background.setCornerRadius(dp(10));
        controls.setBackground(background);
        label = new TextView(activity);
        label.setTypeface(font);
        label.setTextSize(11);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.rgb(69, 90, 100));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the label, the publish row and the
        // change/cancel row each span the panel width.
        controls.addView(label, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout primary = new LinearLayout(activity);
        primary.setGravity(Gravity.CENTER);
        controls.addView(primary, new LinearLayout.LayoutParams(-1, -2));
        publish = action("به اشتراک‌گذاری", primary);
        LinearLayout secondary = new LinearLayout(activity);
        secondary.setGravity(Gravity.CENTER);
        controls.addView(secondary, new LinearLayout.LayoutParams(-1, -2));
        change = action("تغییر دوربین", secondary);
        cancel = action("انصراف", secondary);
        // The panel is docked to the bottom of the host with a 6dp margin on every side.
        FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        controlsParams.setMargins(dp(6), dp(6), dp(6), dp(6));
        host.addView(controls, controlsParams);
        permission = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    // Cleared before the currency check, so a late result never leaves the flag
                    // stuck; the result is ignored once the controller is stale or detached.
                    permissionPending = false;
                    if (!current() || !foreground) return;
                    if (granted) previewDefaultCamera();
                    else notice("برای پیش‌نمایش و اشتراک تصویر، اجازهٔ دوربین لازم است.");
                    update();
                });
        // Initial visibility only; `update` later shows the button for teachers and for
        // non-teachers who have access while bound.
        button.setVisibility(teacher ? View.VISIBLE : View.GONE);
        button.setOnClickListener(view -> {
            if (!usable() || blocked) return;
            // The button toggles: while sharing it stops the camera; otherwise it previews, asking
            // for the permission first if needed.
            if (session.isSharing()) {
                service.stopCamera(sessionId);
            } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // Set before `launch` so the following `update` disables the button while the
                // dialog is up.
                permissionPending = true;
                update();
                permission.launch(Manifest.permission.CAMERA);
            } else {
                previewDefaultCamera();
            }
        });
        publish.setOnClickListener(view -> {
            if (!usable() || blocked) return;
            if (!service.shareCamera(sessionId)) {
                notice("اشتراک دوربین شروع نشد؛ دوباره پیش‌نمایش را بررسی کنید.");
            }
        });
        change.setOnClickListener(view -> choose());
        cancel.setOnClickListener(view -> cancelPrivatePreview());
        update();
    }

    /**
     * Rounds dp to pixels; for example, at density 2.75, dp(6) = round(16.5) = 17 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Width 0 with weight 1 splits a row equally among its buttons; both minimum widths are zeroed
     * so two buttons can shrink to half a row.
     */
    private MaterialButton action(String text, LinearLayout parent) {
        MaterialButton value = new MaterialButton(
                activity,
                null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        value.setText(text);
        value.setTypeface(font);
        value.setTextSize(10);
        value.setAllCaps(false);
        value.setMinWidth(0);
        value.setMinimumWidth(0);
        value.setPadding(dp(3), 0, dp(3), 0);
        parent.addView(value, new LinearLayout.LayoutParams(0, -2, 1));
        return value;
    }

    /**
     * False after `destroy`, while the activity finishes or is destroyed, or once the auth
     * generation is replaced; every callback checks this first.
     */
    private boolean current() {
        return !destroyed
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && AppAuthSession.isCurrent(auth);
    }

    /**
     * When true, `service` and `session` are non-null, so callers may dereference them right after
     * this check.
     */
    private boolean usable() {
        return !cancellingPreview && current() && foreground && (teacher || accessAllowed)
                && service != null && session != null;
    }

    /**
     * Only an unshared preview can be cancelled. The session, service and id are captured so the
     * deferred stop is skipped if a rebind swapped them. Previews are hidden now, then again on
     * the next animation frame, and the camera is stopped only on the frame after that.
     */
    private void cancelPrivatePreview() {
        if (!usable() || session.isSharing()) return;
        LiveKitCameraSession target = session;
        LiveClassMediaService.LocalBinder targetService = service;
        long targetSessionId = sessionId;
        cancellingPreview = true;
        dismissChooser();
        hidePrivatePreview();
        update();
        // Both fields are nulled before the stop, so `clearPreviewCancel` never removes an
        // already-run callback; `finally` clears `cancellingPreview` even if `stopCamera` throws.
        finishCancel = () -> {
            prepareCancel = null;
            finishCancel = null;
            try {
                if (current()
                        && session == target
                        && service == targetService
                        && sessionId == targetSessionId) {
                    targetService.stopCamera(targetSessionId);
                }
            } finally {
                cancellingPreview = false;
                if (current()) update();
            }
        };
        prepareCancel = () -> {
            prepareCancel = null;
            hidePrivatePreview();
            // `finishCancel` is null here if `clearPreviewCancel` ran in between, and then nothing
            // is queued.
            if (finishCancel != null) host.postOnAnimation(finishCancel);
        };
        host.postOnAnimation(prepareCancel);
    }

    /**
     * Only direct children of the host are searched for grid views.
     */
    private void hidePrivatePreview() {
        for (int index = 0; index < host.getChildCount(); index++) {
            View child = host.getChildAt(index);
            if (child instanceof LiveClassCameraGridView) {
                ((LiveClassCameraGridView) child).hidePrivatePreview();
            }
        }
    }

    /**
     * Drops both queued cancel steps and resets the flag; used when the session changes and on
     * `detach`.
     */
    private void clearPreviewCancel() {
        if (prepareCancel != null) host.removeCallbacks(prepareCancel);
        if (finishCancel != null) host.removeCallbacks(finishCancel);
        prepareCancel = null;
        finishCancel = null;
        cancellingPreview = false;
    }

    public void setAccessAllowed(boolean allowed) {
        accessAllowed = allowed;
        // Losing access closes an open camera chooser before controls are disabled.
        if (!allowed) dismissChooser();
        update();
    }

    /** تا وقتی عملیات مسدود است، کارهای دوربین غیرفعال می‌مانند. */
    public void setOperationBlocked(boolean value) {
        blocked = value;
        if (value) dismissChooser();
        update();
    }

    /**
     * `value` must be non-null because its state is read at once. The session is adopted only if
     * the service is connected and its class id, session id and auth generation all match;
     * otherwise it resolves to null and the controls go away.
     */
    public void bind(LiveClassMediaService.LocalBinder value, long id) {
        if (!current()) return;
        foreground = true;
        service = value;
        sessionId = id;
        LiveClassMediaService.State state = value.state();
        LiveKitCameraSession resolved = state.connected
                && state.classId == classId
                && state.sessionId == id
                && state.authGeneration == auth ? value.camera(id) : null;
        // Listeners and any pending cancel are reset only when the resolved session differs;
        // rebinding the same session keeps them.
        if (resolved != session) {
            clearPreviewCancel();
            dismissChooser();
            if (session != null) {
                session.setListener(null);
                session.setFailureListener(null);
            }
            session = resolved;
            if (session != null) {
                LiveKitCameraSession target = session;
                // Each listener captures its own session, so late callbacks from a replaced
                // session are ignored.
                session.setListener(() -> {
                    if (current() && foreground && session == target) update();
                });
                session.setFailureListener(message -> {
                    if (current() && foreground && session == target) notice(message);
                });
            }
        }
        update();
    }

    private void previewDefaultCamera() {
        if (!usable() || blocked || session.isBusy() || permissionPending) return;
        // A preview track already exists, so only the views are refreshed.
        if (session.getTrack() != null) {
            update();
            return;
        }
        LiveKitCameraSession.Choice[] options = availableCameras();
        if (options == null) return;
        // Prefers the first front-facing camera, else the first entry; for example, [back, front]
        // picks the front one.
        LiveKitCameraSession.Choice camera = options[0];
        for (LiveKitCameraSession.Choice option : options) {
            if (option.getFront()) {
                camera = option;
                break;
            }
        }
        startPreview(session, sessionId, camera);
    }

    /**
     * Returns null after a toast for screen sharing, a missing publish right, a failed lookup or
     * an empty list, and silently when the guards fail; a non-null result has at least one entry.
     */
    private LiveKitCameraSession.Choice[] availableCameras() {
        if (!usable() || blocked || session.isBusy() || permissionPending) return null;
        if (session.isScreenActive()) {
            notice("تا پایان اشتراک صفحه، دوربین‌ها متوقف هستند.");
            return null;
        }
        if (!session.canPublishCamera()) {
            notice("مجوز دوربین در اتصال کلاس نیست؛ پس از به‌روزرسانی بک‌اند دوباره وارد کلاس شوید.");
            return null;
        }
        LiveKitCameraSession.Choice[] options;
        try {
            options = session.choices();
        } catch (RuntimeException error) {
            notice("فهرست دوربین‌ها دریافت نشد.");
            return null;
        }
        if (options.length == 0) {
            notice("دوربین قابل استفاده‌ای پیدا نشد.");
            return null;
        }
        return options;
    }

    private void choose() {
        // A non-null chooser means a dialog is open, so a repeated tap is ignored.
        if (chooser != null) return;
        LiveKitCameraSession.Choice[] options = availableCameras();
        if (options == null) return;
        // Captured so `startPreview` refuses the choice if the session was rebound while the
        // dialog was open.
        LiveKitCameraSession target = session;
        long targetSessionId = sessionId;
        LiveClassFlowDialog value = new LiveClassFlowDialog(activity);
        chooser = value;
        // Each action first checks that this dialog is still the current one, so a dismissed or
        // replaced dialog does nothing.
        Runnable close = () -> {
            if (chooser == value) dismissChooser();
        };
        Runnable first = () -> {
            if (chooser != value) return;
            dismissChooser();
            startPreview(target, targetSessionId, options[0]);
        };
        // Only the first two cameras are offered; with a single camera the second choice and its
        // label are null.
        Runnable second = options.length > 1 ? () -> {
            if (chooser != value) return;
            dismissChooser();
            startPreview(target, targetSessionId, options[1]);
        } : null;
        value.show(
                "تغییر دوربین",
                "دوربین موردنظر را برای پیش‌نمایش انتخاب کنید. تصویر پس از زدن «به اشتراک‌گذاری» برای دیگران نمایش داده می‌شود.",
                false,
                close,
                options[0].getLabel(),
                first,
                options.length > 1 ? options[1].getLabel() : null,
                second,
                "انصراف",
                close);
    }

    private void startPreview(
            LiveKitCameraSession target,
            long targetSessionId,
            LiveKitCameraSession.Choice camera) {
        // Repeats the usability checks at selection time and rejects a choice made for a session
        // or id that is no longer bound.
        if (!usable() || blocked || session.isBusy() || session != target || sessionId != targetSessionId) return;
        if (!service.previewCamera(targetSessionId, camera.getId())) {
            notice("پیش‌نمایش دوربین شروع نشد؛ دوباره تلاش کنید.");
        }
    }

    private void update() {
        // A busy session counts as active, so the panel stays up while a camera is being prepared
        // or published.
        boolean active = session != null && (session.getTrack() != null || session.isBusy());
        boolean sharing = session != null && session.isSharing();
        boolean busy = session != null && session.isBusy();
        // `&&` binds tighter than `||`: teachers always see the button, others only with access
        // while bound.
        button.setVisibility(teacher || accessAllowed && foreground ? View.VISIBLE : View.GONE);
        button.setSelected(active);
        // `session.isScreenActive()` is reached only when `usable()` is true, so the session is
        // non-null there.
        button.setEnabled(usable() && !blocked && !busy && !permissionPending && !session.isScreenActive());
        button.setAlpha(button.isEnabled() ? 1f : 0.45f);
        String description = sharing ? "توقف اشتراک دوربین" : active ? "پیش‌نمایش خصوصی دوربین" : "روشن‌کردن دوربین";
        button.setContentDescription(description);
        TooltipCompat.setTooltipText(button, description);
        // The panel appears only for an unshared preview; once sharing starts, only the button
        // remains.
        controls.setVisibility(usable() && active && !sharing ? View.VISIBLE : View.GONE);
        // The panel is raised only when another child was added after it, keeping it above the
        // camera grid.
        if (controls.getVisibility() == View.VISIBLE
                && host.indexOfChild(controls) != host.getChildCount() - 1) {
            controls.bringToFront();
        }
        // Busy and ready means publishing is in progress, busy and not ready means the camera is
        // still starting, and otherwise the preview is still private.
        label.setText(busy
                ? session.isReady()
                ? "در حال به اشتراک‌گذاری تصویر؛ لطفاً منتظر بمانید…"
                : "در حال آماده‌سازی دوربین؛ لطفاً منتظر بمانید…"
                : "پیش‌نمایش خصوصی؛ هنوز برای دیگران پخش نمی‌شود.");
        // Publishing needs a ready, idle session; cancel stays enabled even while busy.
        publish.setEnabled(usable() && !blocked && !busy && session.isReady());
        change.setEnabled(usable() && !blocked && !busy);
        cancel.setEnabled(usable() && !blocked);
    }

    private void notice(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    private void dismissChooser() {
        // The field is cleared before `hide`, so any close callback fired by hiding sees a
        // different chooser and returns.
        LiveClassFlowDialog value = chooser;
        chooser = null;
        if (value != null) value.hide();
    }

    /**
     * After release, `update` hides the panel and disables the button; non-teachers also lose the
     * button because `foreground` is false.
     */
    public void detach() {
        clearPreviewCancel();
        foreground = false;
        dismissChooser();
        if (session != null) {
            session.setListener(null);
            session.setFailureListener(null);
            session.cancelPreview();
        }
        session = null;
        service = null;
        update();
    }

    /**
     * The launcher is unregistered and `destroyed` makes `current` false, so the controller cannot
     * be bound again.
     */
    public void destroy() {
        detach();
        destroyed = true;
        permission.unregister();
    }
}
