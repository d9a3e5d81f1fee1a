/*
 * Overlays shared file-playback controls on a classroom media surface and keeps each participant's
 * view in step with a playback state pushed by a classroom channel. Incoming states are filtered
 * by class, session generation and revision, then stored with the local receipt time. The position
 * shown is extrapolated from that time, and a 250 ms tick re-renders while the controller is in
 * the foreground and bound to a channel. Managers send play, seek and stop requests one at a time,
 * each tagged with a random request id that the channel's completion callback must echo before the
 * spinner clears or a stop continuation runs. One root frame moves between the inline frame and a
 * fullscreen frame, follows a viewport and the window insets, and fades its controls out after a
 * delay unless something holds them up.
 */
package com.lorsadex.fezzeh.Utility;

import android.content.Context;
import android.graphics.Outline;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lorsadex.fezzeh.Model.LiveClassPlayback;
import com.lorsadex.fezzeh.R;
import com.lorsadex.fezzeh.livekit.LiveKitClassroomChannel;

import java.util.UUID;

/** Shows shared file playback controls over the inline or fullscreen classroom surface. */
public final class LiveClassFilePlaybackController {

    /** Auto-hide state for the playback controls. */
    static final class Visibility {
        /**
         * Milliseconds the controls stay up after a reveal, or after a hold ends, before update
         * hides them.
         */
        static final long DELAY = 3500;
        boolean visible = true;
        /**
         * Whether the previous update was held; starting true means the first unheld update begins
         * a countdown instead of hiding the controls at once.
         */
        boolean hold = true;
        /**
         * Hide deadline in elapsedRealtime milliseconds; Long.MAX_VALUE means there is no
         * deadline.
         */
        long hideAt = Long.MAX_VALUE;

        /**
         * Runs on every render. A held state pins the controls up, the step from held to unheld
         * starts a fresh countdown, and any unheld call at or past the deadline hides them.
         * Example: playback resumes at 1000, so hideAt becomes 4500, and the first 250 ms tick at
         * or after 4500 sets visible to false.
         */
        void update(long now, boolean playing, boolean pending, boolean dragging, boolean exploring) {
            // Controls stay up while paused, waiting, seeking or under touch exploration.
            boolean held = !playing || pending || dragging || exploring;
            if (held) {
                visible = true;
                hideAt = Long.MAX_VALUE;
            } else if (hold) {
                visible = true;
                hideAt = now + DELAY;
            }
            hold = held;
            if (!held && now >= hideAt) visible = false;
        }

        /**
         * While held no deadline is set, because the next held update would clear it anyway.
         */
        void reveal(long now) {
            visible = true;
            hideAt = hold ? Long.MAX_VALUE : now + DELAY;
        }

        /**
         * A tap hides only visible, unheld controls; while held it just re-shows them, so paused
         * controls cannot be tapped away.
         */
        void toggle(long now) {
            if (visible && !hold) visible = false;
            else reveal(now);
        }
    }

    private final AppCompatActivity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Auth generation captured at creation; current() compares it with AppAuthSession, so the
     * controller falls silent once that generation is no longer current.
     */
    private final long auth;
    private final Visibility visibility = new Visibility();

    private final FrameLayout root;
    private final LiveClassPlaybackControls controls;
    private final LinearLayout header;
    private final LinearLayout footer;
    private final TextView title;
    private final TextView time;
    private final SeekBar seek;
    private final ImageButton play;
    private final ImageButton stop;
    private final ImageButton collapse;
    private final ProgressBar spinner;
    private final FrameLayout inline;
    private final Runnable changed;
    private final int classId;
    private final boolean manager;
    /**
     * Set by destroy; current() checks it so callbacks that arrive later do nothing.
     */
    private boolean destroyed;
    /**
     * Last visibility passed to showControls, which returns early when asked for the same value
     * again.
     */
    private boolean controlsDrawn = true;
    /**
     * Incremented for each fade, so the end action of a superseded fade-out can tell it is stale.
     */
    private long animationVersion;

    private LiveClassPlayback state;
    /**
     * elapsedRealtime at which state arrived; position() extrapolates from this anchor.
     */
    private long receivedAt;
    /**
     * Generation of the bound channel; apply drops states that are not valid for it.
     */
    private long session;
    /**
     * Request id of the single in-flight request, or null; while set, new sends are refused and
     * the spinner replaces the play button.
     */
    private String pending;
    /**
     * Last error that was toasted, so repeated states carrying the same error toast only once.
     */
    private String lastError;
    /**
     * Continuation from stopThen; finished runs it once the matching stop succeeds.
     */
    private Runnable afterStop;
    private LiveKitClassroomChannel channel;
    private boolean foreground;
    private boolean dragging;
    private boolean coveredInline;
    private FrameLayout fullscreen;
    private View viewport;
    /**
     * Inset padding for the bars, filled from the insets listener in fullscreen and reset to zero
     * by attach.
     */
    private int safeLeft;
    private int safeRight;
    private int safeTop;
    private int safeBottom;
    /**
     * Refits the overlay each time the viewport is laid out again.
     */
    private final View.OnLayoutChangeListener viewportLayout =
            (view, l, t, r, b, ol, ot, or, ob) -> layoutViewport();

    /**
     * Re-renders every 250 ms so the time label, seek thumb and auto-hide countdown advance. It
     * stops rescheduling itself once the controller is no longer current, leaves the foreground or
     * loses its channel.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!current() || !foreground || channel == null) return;
            render();
            main.postDelayed(this, 250);
        }
    };

    public LiveClassFilePlaybackController(AppCompatActivity activity,
                                           FrameLayout inline,
                                           int classId,
                                           boolean manager,
                                           long authGeneration,
                                           Runnable changed) {
        this.activity = activity;
        this.inline = inline;
        this.classId = classId;
        this.manager = manager;
        this.auth = authGeneration;
        this.changed = changed;

        root = new FrameLayout(activity);
        // The transparent, clickable root catches taps that toggle the controls without hiding the
        // media underneath.
        root.setBackgroundColor(0x00000000);
        root.setClipChildren(true);
        root.setClipToPadding(true);
        root.setClickable(true);
        root.setFocusable(true);
        root.setContentDescription("نمایش یا پنهان‌کردن کنترل پخش");

        controls = new LiveClassPlaybackControls(activity);
        root.addView(controls, new FrameLayout.LayoutParams(-1, -1));
        header = controls.header;
        footer = controls.footer;
        title = controls.title;
        time = controls.time;
        seek = controls.seek;
        play = controls.play;
        stop = controls.stop;
        collapse = controls.collapse;
        spinner = controls.spinner;

        // Viewers get a read-only bar with no transport buttons and no seek thumb; render also
        // keeps the seek bar disabled for them.
        stop.setVisibility(manager ? View.VISIBLE : View.GONE);
        play.setVisibility(manager ? View.VISIBLE : View.GONE);
        if (!manager) seek.getThumb().setAlpha(0);

        root.setOnClickListener(view -> {
            visibility.toggle(SystemClock.elapsedRealtime());
            render();
        });
        // Sends a set request that flips the play state at the extrapolated position. Example:
        // with duration 60000, position 60000 and playback paused, it sends position 0 with
        // playing true.
        play.setOnClickListener(view -> {
            reveal();
            if (state == null) return;
            // Restart from the beginning once the track has reached its end.
            long position = position();
            send("set", 0, position >= state.durationMs ? 0 : position, !state.playing);
        });
        stop.setOnClickListener(view -> {
            reveal();
            send("stop", 0, 0, false);
        });
        // Delegates to the fullscreen surface's own exit button.
        collapse.setOnClickListener(view -> {
            if (fullscreen == null) return;
            View exit = fullscreen.findViewById(R.id.live_class_fullscreen_exit);
            if (exit != null) exit.performClick();
        });
        // Progress is read as a fraction of 10,000, the same scale render writes.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seek, int progress, boolean user) {
                if (!user || state == null) return;
                // Only previews the dragged time locally; nothing is sent until the touch ends.
                // Example: duration 90000 and progress 2500 label the bar at 22500 ms.
                time.setText(LiveClassPlaybackControls.clock(state.durationMs * progress / 10_000L)
                        + " / " + LiveClassPlaybackControls.clock(state.durationMs));
            }

            @Override public void onStartTrackingTouch(SeekBar seek) {
                // dragging holds the controls up and stops render from overwriting the thumb and
                // label.
                dragging = true;
                reveal();
                render();
            }

            @Override public void onStopTrackingTouch(SeekBar seek) {
                dragging = false;
                reveal();
                if (state != null) {
                    // Seeks to the released position without changing the play state.
                    send("set", 0, state.durationMs * seek.getProgress() / 10_000L, state.playing);
                }
                render();
            }
        });

        // Attaching before render gives the root a parent and FrameLayout params, which
        // layoutViewport and the bar layout rely on.
        attach(inline);
        render();
    }

    /**
     * Each callback checks this, so nothing happens after the activity finishes or is destroyed,
     * after destroy, or after the auth generation changes.
     */
    private boolean current() {
        return !destroyed && !activity.isFinishing() && !activity.isDestroyed()
                && AppAuthSession.isCurrent(auth);
    }
    public boolean active() { return state != null && state.active; }

    /** Binds to a classroom channel; playback state is reset when the session changes. */
    public void bind(LiveKitClassroomChannel nextChannel, long generation) {
        // Detaching first drops the old channel's listener, any pending request and any stop
        // continuation, none of which the new channel can confirm.
        detach();
        // The same generation keeps the last state across a rebind; a new one discards it, because
        // old states would fail validFor anyway.
        if (session != generation) {
            state = null;
            session = generation;
            lastError = null;
        }
        channel = nextChannel;
        nextChannel.setPlaybackListener(this::apply, this::finished);
        // detach has already removed any queued tick, so this starts a single loop.
        if (foreground) main.post(tick);
    }

    /** Removes the channel listener while keeping the last playback state. */
    public void detach() {
        main.removeCallbacks(tick);
        if (channel != null) channel.setPlaybackListener(null, null);
        channel = null;
        pending = null;
        afterStop = null;
        render();
    }

    public void foreground(boolean foreground) {
        // True only on the step into the foreground, which re-shows the controls.
        boolean now = foreground && !this.foreground;
        this.foreground = foreground;
        // Removing the tick before posting keeps a single loop when this is called repeatedly.
        main.removeCallbacks(tick);
        if (foreground && channel != null) main.post(tick);
        if (now) reveal();
        render();
    }

    /** Hides the inline surface while it is covered. */
    public void covered(boolean covered) {
        // Repeated calls with the same value do nothing; uncovering also re-shows the controls.
        if (coveredInline == covered) return;
        coveredInline = covered;
        if (!covered) reveal();
        render();
    }

    private void apply(LiveClassPlayback next) {
        // States for another class or session are dropped. Example for the ordering check: with
        // revision 5 held, revision 4 is dropped, revision 5 with an earlier serverNow is dropped,
        // equal serverNow is accepted, and any state from a different generation replaces the
        // current one.
        if (!current() || next == null || !next.validFor(classId, session)) return;
        // Within the same generation, ignore updates older than the current one.
        if (state != null && next.generation.equals(state.generation) && (next.revision < state.revision
                || (next.revision == state.revision && next.serverNow < state.serverNow))) return;
        boolean wasActive = active();
        // A new file counts as changed and re-shows the controls.
        boolean fileChanged = state == null || state.fileId != next.fileId;
        state = next;
        receivedAt = SystemClock.elapsedRealtime();
        if (fileChanged) reveal();
        // lastError is recorded only when the toast can be shown, so an error that arrived in the
        // background still toasts when a later state carrying it arrives in the foreground.
        if (next.error != null && !next.error.equals(lastError) && foreground) {
            lastError = next.error;
            toast(next.error);
        }
        // Clearing on a clean state lets the same error toast again if it comes back.
        if (next.error == null) lastError = null;
        render();
        // The owner is told only when the active flag flips, not on every update.
        if (wasActive != active()) changed.run();
    }

    /** Asks the channel to start playback at the given start time. */
    public void start(long startAt) { send("start", startAt, 0, true); }

    /** Stops playback and runs the continuation once the stop has been confirmed. */
    public void stopThen(Runnable done) {
        // Nothing is playing, so the continuation runs at once.
        if (!active()) { done.run(); return; }
        // Stored before sending so finished can find it; if the send is refused it is dropped and
        // done does not run.
        afterStop = done;
        if (!send("stop", 0, 0, false)) afterStop = null;
    }

    /**
     * Refuses with a toast when the controller is not current or not in the foreground, the user
     * is not a manager, the channel is missing or cannot set playback, or a request is already
     * pending. Returns whether the request went out.
     */
    private boolean send(String action, long startAt, long position, boolean playing) {
        if (!current() || !foreground || !manager || channel == null
                || !channel.canSetPlayback() || pending != null) {
            toast("کنترل پخش آماده نیست؛ اتصال گفتگو را بررسی کنید.");
            return false;
        }
        String requestId = UUID.randomUUID().toString();
        // pending is set before the channel call and rolled back if the channel rejects the
        // request.
        pending = requestId;
        reveal();
        if (!channel.playback(action, startAt, position, playing, requestId)) {
            pending = null;
            toast("درخواست پخش ارسال نشد؛ دوباره تلاش کنید.");
            render();
            return false;
        }
        render();
        return true;
    }

    /**
     * Only the id matching pending counts, so completions for earlier requests, or arriving after
     * a detach cleared pending, are ignored. On error the toast shows and the stop continuation is
     * dropped; on success the continuation runs only if the state already reads inactive.
     */
    private void finished(String requestId, String error) {
        if (!current() || !requestId.equals(pending)) return;
        pending = null;
        Runnable done = afterStop;
        afterStop = null;
        reveal();
        render();
        if (error != null) toast(error);
        else if (done != null && !active()) done.run();
        // The owner is notified after every matched completion, whether it succeeded or failed.
        changed.run();
    }

    /**
     * While playing, the time since receipt is added to the stored position and the sum is capped
     * at the duration. Example: positionMs 10000, received 1500 ms ago, duration 11000 gives
     * 11000, not 11500.
     */
    private long position() {
        if (state == null) return 0;
        long elapsed = state.playing
                ? Math.max(0, SystemClock.elapsedRealtime() - receivedAt) : 0;
        return Math.min(state.durationMs, state.positionMs + elapsed);
    }

    private void reveal() { visibility.reveal(SystemClock.elapsedRealtime()); }

    /**
     * Touch exploration counts as a hold, so controls do not fade while a screen-reader user is
     * moving over them.
     */
    private boolean touchExploration() {
        AccessibilityManager manager = (AccessibilityManager) activity.getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isTouchExplorationEnabled();
    }

    private void render() {
        // The overlay shows only while current and in the foreground with playback active or a
        // request pending; inline it also must not be covered, while fullscreen ignores covering.
        boolean show = current() && foreground && (active() || pending != null)
                && (fullscreen != null || !coveredInline);
        root.setVisibility(show ? View.VISIBLE : View.GONE);
        // When hidden the auto-hide state is not updated, so its countdown waits until the overlay
        // shows again.
        if (!show) return;
        root.bringToFront();
        title.setText(state == null || state.name == null || state.name.isEmpty()
                ? "در حال آماده‌سازی پخش…" : state.name);
        // active() is checked before durationMs, so state is non-null there. Transport is enabled
        // only for a manager with a usable channel, no pending request and a positive duration.
        boolean controls = manager && pending == null && channel != null
                && channel.canSetPlayback() && active() && state.durationMs > 0;
        boolean playing = state != null && state.playing;
        play.setEnabled(controls);
        stop.setEnabled(controls);
        seek.setEnabled(controls);
        play.setAlpha(controls ? 1f : .5f);
        stop.setAlpha(controls ? 1f : .5f);
        this.controls.showPauseIcon(playing);
        play.setContentDescription(playing ? "مکث برای همهٔ کلاس" : "پخش برای همهٔ کلاس");
        play.setVisibility(manager && pending == null ? View.VISIBLE : View.GONE);
        spinner.setVisibility(pending == null ? View.GONE : View.VISIBLE);
        // While dragging, the thumb and label keep the user's position. Example: 30000 of 120000
        // ms sets progress 2500.
        if (!dragging) {
            long duration = state == null ? 0 : state.durationMs;
            long current = position();
            seek.setProgress(duration > 0 ? (int) (10_000 * current / duration) : 0);
            time.setText(LiveClassPlaybackControls.clock(current)
                    + " / " + LiveClassPlaybackControls.clock(duration));
        }
        visibility.update(SystemClock.elapsedRealtime(), playing, pending != null, dragging,
                touchExploration());
        showControls(visibility.visible);
    }

    private void showControls(boolean visible) {
        if (controlsDrawn == visible) return;
        controlsDrawn = visible;
        long version = ++animationVersion;
        controls.animate().cancel();
        if (visible) {
            controls.setVisibility(View.VISIBLE);
            controls.animate().alpha(1f).setDuration(160).start();
            return;
        }
        // Ends at INVISIBLE, so the controls keep their layout. The version and controlsDrawn
        // checks stop a reveal during the 180 ms fade from being undone by this end action.
        controls.animate().alpha(0f).setDuration(180).withEndAction(() -> {
            if (version == animationVersion && !controlsDrawn) {
                controls.setVisibility(View.INVISIBLE);
            }
        }).start();
    }

    /** Moves controls between the inline frame and fullscreen without recreating them. */
    public void fullscreen(FrameLayout target) {
        // Set before attach, which reads it to choose rounding, button sizes, button visibility
        // and insets; null returns the controls to the inline frame.
        fullscreen = target;
        attach(target == null ? inline : target);
        reveal();
        render();
    }

    /** Keeps the inline surface over the bounds of the given viewport. */
    public void viewport(View target) {
        if (viewport == target) return;
        // The listener moves to the new viewport so only one view drives the layout.
        if (viewport != null) viewport.removeOnLayoutChangeListener(viewportLayout);
        viewport = target;
        if (viewport != null) viewport.addOnLayoutChangeListener(viewportLayout);
        layoutViewport();
    }

    private void layoutViewport() {
        // Guards the cast below; attach adds the root with FrameLayout params.
        if (!(root.getLayoutParams() instanceof FrameLayout.LayoutParams)) return;
        // Only an inline overlay whose viewport is a direct child of the inline frame copies that
        // viewport's size and top-left position; otherwise the root fills its parent.
        boolean useful = fullscreen == null && viewport != null
                && viewport.getParent() == inline;
        int width = useful ? viewport.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
        int height = useful ? viewport.getHeight() : ViewGroup.LayoutParams.MATCH_PARENT;
        int left = useful ? viewport.getLeft() : 0;
        int top = useful ? viewport.getTop() : 0;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) root.getLayoutParams();
        // Skipping unchanged params avoids another layout request each time the viewport's layout
        // listener fires.
        if (params.width == width && params.height == height
                && params.leftMargin == left && params.topMargin == top
                && params.gravity == (Gravity.TOP | Gravity.LEFT)) return;
        params.width = width;
        params.height = height;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.setMargins(left, top, 0, 0);
        root.setLayoutParams(params);
    }

    /**
     * Switches outline clipping for a media frame. The 6 dp rounded provider is installed only
     * when clipping is being turned on, so a view that already clips keeps its current provider.
     */
    static void clipMediaFrame(View root, boolean rounded) {
        if (rounded && !root.getClipToOutline()) {
            // Rounds the corners by 6 dp.
            root.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    float radius = 6 * view.getResources().getDisplayMetrics().density;
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
        }
        root.setClipToOutline(rounded);
    }

    private void attach(FrameLayout parent) {
        // A view can have only one parent, so the root leaves its old frame before joining the new
        // one.
        if (root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        parent.addView(root, new FrameLayout.LayoutParams(-1, -1));
        // Only the inline overlay gets rounded corners.
        clipMediaFrame(root, fullscreen == null);
        layoutViewport();
        // Collapse appears only in fullscreen; stop appears only inline, and only for managers.
        collapse.setVisibility(fullscreen == null ? View.GONE : View.VISIBLE);
        stop.setVisibility(manager && fullscreen == null ? View.VISIBLE : View.GONE);
        // Larger transport controls in fullscreen.
        FrameLayout.LayoutParams playParams =
                (FrameLayout.LayoutParams) play.getLayoutParams();
        playParams.width = playParams.height = dp(fullscreen == null ? 56 : 72);
        play.setLayoutParams(playParams);
        int transport = dp(fullscreen == null ? 8 : 10);
        play.setPadding(transport, transport, transport, transport);
        FrameLayout.LayoutParams headerParams =
                (FrameLayout.LayoutParams) header.getLayoutParams();
        headerParams.height = dp(fullscreen == null ? 48 : 56);
        header.setLayoutParams(headerParams);
        FrameLayout.LayoutParams footerParams =
                (FrameLayout.LayoutParams) footer.getLayoutParams();
        footerParams.height = dp(fullscreen == null ? 48 : 64);
        footer.setLayoutParams(footerParams);
        footer.setPadding(dp(8), 0, dp(8), 0);
        // Inline uses no insets; in fullscreen the listener below fills them in.
        safeLeft = safeRight = safeTop = safeBottom = 0;
        layoutBars();
        // The listener reads fullscreen when insets arrive. Bars are measured ignoring visibility,
        // so hidden system bars in fullscreen still reserve space, and the bottom also clears the
        // mandatory gesture area.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets gestures = insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures());
            int left = fullscreen == null ? 0 : bars.left;
            int right = fullscreen == null ? 0 : bars.right;
            int top = fullscreen == null ? 0 : bars.top;
            int bottom = fullscreen == null ? 0 : Math.max(bars.bottom, gestures.bottom);
            // Unchanged insets skip a relayout of the bars.
            if (left == safeLeft && right == safeRight && top == safeTop
                    && bottom == safeBottom) return insets;
            safeLeft = left; safeRight = right; safeTop = top; safeBottom = bottom;
            layoutBars();
            return insets;
        });
        // Requests a fresh insets dispatch because the root has just changed parent.
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Example: in fullscreen at density 2 with a 24 px top inset, the header sits 32 px from the
     * top; the footer's bottom margin is safeBottom plus 12 dp.
     */
    private void layoutBars() {
        int margin = fullscreen == null ? 0 : dp(4);
        int extra = fullscreen == null ? 0 : dp(12);
        FrameLayout.LayoutParams top = (FrameLayout.LayoutParams) header.getLayoutParams();
        top.setMargins(safeLeft + margin, safeTop + margin, safeRight + margin, 0);
        header.setLayoutParams(top);
        FrameLayout.LayoutParams bottom = (FrameLayout.LayoutParams) footer.getLayoutParams();
        bottom.setMargins(safeLeft + margin, 0, safeRight + margin, safeBottom + extra);
        footer.setLayoutParams(bottom);
    }

    private void toast(String message) {
        // Messages are dropped unless the controller is current and in the foreground.
        if (current() && foreground) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
    private int dp(int value) {
        // Example: 56 dp at density 2.625 rounds to 147 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public void destroy() {
        // detach releases the channel and any pending request first. Setting destroyed then makes
        // later callbacks no-ops, and clearing this handler removes the tick and any other queued
        // runnables.
        detach();
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        controls.animate().cancel();
        if (viewport != null) viewport.removeOnLayoutChangeListener(viewportLayout);
        viewport = null;
        if (root.getParent() instanceof ViewGroup) ((ViewGroup) root.getParent()).removeView(root);
    }
}
