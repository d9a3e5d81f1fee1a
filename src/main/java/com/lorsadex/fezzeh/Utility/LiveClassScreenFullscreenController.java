/*
 * Runs a live-class video stream both inline and in a fullscreen Dialog, moving a Renderer between
 * the two and returning to inline when the dialog closes. It shows a loading overlay until a real
 * frame is drawn, auto-hides the fullscreen controls, shows a one-time hint beside the expand
 * button, and runs a 480/720 quality switch that is confirmed only when decoded frames reach the
 * expected short edge, or rolled back after 20 s. Callers feed it availability, surface,
 * screen-pending and frame events. All delayed work runs on one main-looper Handler, and the
 * `dialog` field decides whether inline or fullscreen views are the target. Fullscreen survives
 * activity recreation through save() and the constructor's Bundle.
 */
package com.lorsadex.fezzeh.Utility;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.PopupWindowCompat;

import com.lorsadex.fezzeh.R;
import com.lorsadex.fezzeh.livekit.LiveClassScreenQuality;

/**
 * Each Runnable is kept in a final field, so handler.removeCallbacks can cancel exactly the
 * instance that was posted. Reposting always cancels first, so at most one copy of each is queued.
 */
public final class LiveClassScreenFullscreenController {
	/**
	 * Source of fullscreen video. The boolean results steer the controller: attach false aborts
	 * enter(), setQuality false shows "unavailable", confirmQuality false takes the rollback path,
	 * and restoreQuality's result picks the rolled-back or pending message. A camera() renderer
	 * hides the quality button, and its quality frames are ignored.
	 */
	public interface Renderer {
		default boolean camera() { return false; }

		boolean attach(FrameLayout video);

		/**
		 * availableShortEdge(height) is used only to decide whether a request is already met,
		 * while expectedShortEdge() is what incoming frames are compared against during a change.
		 */
		boolean setQuality(int height);
		boolean confirmQuality(int height);
		boolean restoreQuality();
		int quality();
		int expectedShortEdge();
		int availableShortEdge(int height);

		/**
		 * Called on every return to inline, including after a failed enter().
		 */
		void detach();
	}

	private static final String SAVED_FULLSCREEN = "live_class_screen_fullscreen";
	private static final long HIDE_AFTER_MS = 4_000L;
	/**
	 * Index-aligned with qualityLabels(): the menu's chosen row indexes this array, and
	 * qualityIndex maps a height back to a row.
	 */
	private static final int[] QUALITY_VALUES = {
		480,
		720
	};

	private final AppCompatActivity activity;
	private final FrameLayout video;
	private final View loading;
	private final View inlineQualityStatus;
	private final TextView loadingText;
	private final ImageButton expand;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable hide = this::hideControls;
	private final Runnable restore = this::restoreIfReady;
	private final Runnable showHint = this::showFullscreenHint;
	private final Runnable hideHint = this::dismissFullscreenHint;
	private final Runnable finishReady = this::finishIfReady;
	private final Runnable slowLoading = this::showSlowLoading;

	/**
	 * Null until setRenderer is called and again after destroy(); enter() and every quality path
	 * refuse to run without it.
	 */
	private Renderer fullscreenRenderer;
	/**
	 * Non-null exactly while fullscreen is active. Many methods branch on it to pick the inline or
	 * the fullscreen overlay.
	 */
	private Dialog dialog;
	private FrameLayout fullscreenHost;
	private View fullscreenLoading;
	private View fullscreenQualityStatus;
	private ImageButton qualityButton;
	private TextView fullscreenLoadingText;
	private AlertDialog qualityDialog;
	private PopupWindow hint;
	private View controls;

	/**
	 * Set from the saved Bundle. It is acted on only once the video becomes available, and it is
	 * cleared by enter() or exit().
	 */
	private boolean restorePending;
	private boolean controlsShown;
	private boolean available;
	private boolean destroyed;
	/**
	 * waitingForFrame guards against restarting the loading timer. frameDisplayed records that a
	 * drawn frame arrived during the current wait.
	 */
	private boolean waitingForFrame;
	private boolean frameDisplayed;
	private long loadingShownAt;
	/**
	 * Whether the inline surface has shown a frame since it last appeared. Returning from
	 * fullscreen shows loading again when this is false.
	 */
	private boolean inlineFrameReady;
	private boolean screenPending;
	/**
	 * Both flags are set together in beginQualityChange and cleared together by finish, timeout
	 * and clear. qualityChanging only drives the spinner and the progress log.
	 */
	private boolean qualityAwaiting;
	private boolean qualityChanging;
	private int changedQuality;
	/**
	 * Frames whose decodedAt is not later than this value are ignored when judging the new
	 * quality.
	 */
	private long qualityStartedAt;
	private long qualityProgressAt;
	private boolean qualityFrameMatched;
	/**
	 * Short edge of the last accepted frame; 0 after resetVideoFrame, before any frame arrives.
	 */
	private int receivedShortEdge;
	private int receivedWidth;
	private int receivedHeight;
	/**
	 * 0 means no frame since the last reset; the rollback log then reports an age of -1.
	 */
	private long lastDecodedAt;
	/**
	 * Bumped by every show, hide and restore, so a hide animation that finishes late can tell it
	 * is stale.
	 */
	private long animationVersion;
	private final Runnable qualityTimeout = this::qualityTimedOut;
	private final Runnable qualityReady = this::finishQualityChange;
	private final Runnable hideQualityStatus = this::hideQualityMessage;
	/**
	 * Null means no quality status is shown on either overlay.
	 */
	private String qualityMessage;

	public LiveClassScreenFullscreenController(AppCompatActivity activity, FrameLayout video, Bundle savedInstanceState) {
		this.activity = activity;
		this.video = video;
		// Inflated with the container as parent, so it gets FrameLayout params, but it is added
		// manually so the reference is kept.
		loading = activity.getLayoutInflater()
			.inflate(R.layout.live_class_screen_loading, video, false);
		loadingText = loading.findViewById(R.id.live_class_screen_loading_text);
		video.addView(loading);
		inlineQualityStatus = activity.getLayoutInflater()
			.inflate(R.layout.live_class_screen_quality_status, video, false);
		video.addView(inlineQualityStatus);
		expand = activity.findViewById(R.id.live_class_screen_fullscreen);
		// Only a true saved flag triggers the restore; the restore waits until
		// setVideoAvailable(true).
		restorePending = savedInstanceState != null
			&& savedInstanceState.getBoolean(SAVED_FULLSCREEN, false);
		expand.setOnClickListener(view -> enter());
		// available starts false, so the button begins disabled at 0.4 alpha.
		updateButton();
	}

	/**
	 * False after destroy() or once the activity is finishing or destroyed. Posted runnables and
	 * late callbacks check it so they do nothing on a dead screen.
	 */
	private boolean current() {
		return !destroyed && !activity.isFinishing() && !activity.isDestroyed();
	}

	public void setRenderer(Renderer renderer) {
		fullscreenRenderer = renderer;
	}

	/**
	 * clearQualityStatus runs before exitIfShowing, so any pending restoreQuality reaches the
	 * renderer before detach. Leaving fullscreen with inlineFrameReady just cleared would restart
	 * loading if available; the final finishFrameWait hides it again.
	 */
	public void resetVideoFrame() {
		clearQualityStatus();
		receivedWidth = 0;
		receivedHeight = 0;
		receivedShortEdge = 0;
		lastDecodedAt = 0L;
		inlineFrameReady = false;
		exitIfShowing();
		finishFrameWait();
	}

	/**
	 * A new surface has drawn nothing yet. Loading is started only when inline is the visible
	 * target; in fullscreen, restoreInline handles it on the way back.
	 */
	public void onInlineSurfaceAvailable() {
		inlineFrameReady = false;
		if (dialog == null) {
			beginFrameWait();
		}
	}

	public void onInlineSurfaceDestroyed() {
		inlineFrameReady = false;
	}

	/**
	 * Going unavailable drops the hint and any quality change, leaves fullscreen, and hides
	 * loading unless a screen is still pending. Going available either restores a saved fullscreen
	 * or, on a false-to-true edge without fullscreen, shows the hint after 350 ms. A repeated true
	 * call matches neither branch, so the hint is not scheduled again.
	 */
	public void setVideoAvailable(boolean ready) {
		boolean wasReady = available;
		available = ready;
		if (!ready) {
			inlineFrameReady = false;
			clearQualityStatus();
		}
		if (!ready) {
			dismissFullscreenHint();
		}
		// dialog != null is also checked so that a dialog opened while the flag was already false
		// still closes.
		if (!ready && (wasReady || dialog != null)) {
			exit();
		}
		if (!ready && !screenPending) {
			finishFrameWait();
		}
		updateButton();
		// The restore is posted rather than called, so enter() runs after this call and the button
		// update have finished.
		if (ready && restorePending) {
			handler.removeCallbacks(restore);
			handler.post(restore);
		} else if (ready && !wasReady && dialog == null) {
			handler.removeCallbacks(showHint);
			handler.postDelayed(showHint, 350L);
		}
	}

	/**
	 * A pending screen starts loading even before the video is available. Clearing it only ends
	 * the wait when the video is not available; otherwise the frame path ends it.
	 */
	public void setScreenPending(boolean pending) {
		screenPending = pending;
		if (pending) {
			beginFrameWait();
		} else if (!available) {
			finishFrameWait();
		}
	}

	/**
	 * Calls made while already waiting are ignored, so repeat calls never reset the 500 ms minimum
	 * or the 10 s slow timer. The overlay and text are picked by the current target; enter()
	 * inflates the fullscreen ones before it calls this.
	 */
	public void beginFrameWait() {
		if (!current() || !(available || screenPending) || waitingForFrame) {
			return;
		}
		waitingForFrame = true;
		frameDisplayed = false;
		loadingShownAt = SystemClock.uptimeMillis();
		TextView text = dialog == null ? loadingText : fullscreenLoadingText;
		View layer = dialog == null ? loading : fullscreenLoading;
		if (text != null) {
			text.setText(R.string.live_class_screen_loading);
		}
		if (layer != null) {
			layer.setVisibility(View.VISIBLE);
			// Moved to the end of the child list, so it draws above video views already in the
			// container.
			layer.bringToFront();
		}
		handler.removeCallbacks(slowLoading);
		handler.postDelayed(slowLoading, 10_000L);
	}

	/**
	 * inlineFrameReady is recorded even in fullscreen, so a later return to inline can skip the
	 * loading overlay. The wait is ended only when inline is the visible target.
	 */
	public void onFrameDisplayed() {
		if (!available || !current()) {
			return;
		}
		inlineFrameReady = true;
		if (dialog == null) {
			markFrameDisplayed();
		}
	}

	public void onFullscreenFrameDisplayed() {
		if (dialog != null) {
			markFrameDisplayed();
		}
	}

	/**
	 * A frame reported before the host is attached and laid out is dropped; the overlay stays
	 * until a later frame arrives. Example: loading shown at 1000 ms and a frame at 1200 ms gives
	 * remaining 300, so the finish is posted for 1500 ms. A frame at 1700 ms gives -200 and
	 * finishes at once.
	 */
	private void markFrameDisplayed() {
		if (!waitingForFrame || !available || !current() || !videoReadyForFrame()) {
			return;
		}
		frameDisplayed = true;
		// Cancelled first, so a second frame reschedules the finish instead of stacking another
		// one.
		handler.removeCallbacks(finishReady);
		// Keep the loading layer visible for at least 500 ms to avoid flicker.
		long remaining = 500L
			- (SystemClock.uptimeMillis() - loadingShownAt);
		if (remaining > 0L) {
			handler.postDelayed(finishReady, remaining);
		} else {
			finishIfReady();
		}
	}

	/**
	 * Checks the container of the current target: inline video, or fullscreenHost while the dialog
	 * exists.
	 */
	private boolean videoReadyForFrame() {
		View host = dialog == null ? video : fullscreenHost;
		return host != null
			&& ViewCompat.isAttachedToWindow(host)
			&& ViewCompat.isLaidOut(host)
			&& !host.isLayoutRequested()
			&& host.getWidth() > 0
			&& host.getHeight() > 0;
	}

	private void finishIfReady() {
		// Rechecked because availability, target or layout may have changed during the delay.
		if (waitingForFrame && frameDisplayed && available && current() && videoReadyForFrame()) {
			finishFrameWait();
		}
	}

	/**
	 * beginFrameWait ignores calls while a wait is running, so it is ended first. This resets the
	 * timer and moves the overlay to the current target.
	 */
	private void restartFrameWait() {
		finishFrameWait();
		beginFrameWait();
	}

	private void showSlowLoading() {
		// The text view is chosen when the runnable fires, so it updates whichever overlay is the
		// target by then.
		TextView text = dialog == null ? loadingText : fullscreenLoadingText;
		if (waitingForFrame && current() && text != null) {
			text.setText(R.string.live_class_screen_loading_slow);
		}
	}

	/**
	 * Hides both overlays regardless of target and cancels both pending timers, so no stale finish
	 * or slow message fires later.
	 */
	private void finishFrameWait() {
		waitingForFrame = false;
		frameDisplayed = false;
		handler.removeCallbacks(finishReady);
		handler.removeCallbacks(slowLoading);
		loading.setVisibility(View.GONE);
		if (fullscreenLoading != null) {
			fullscreenLoading.setVisibility(View.GONE);
		}
	}

	/**
	 * Shown only when the expand button is visible, attached and focused, and fullscreen is
	 * closed. Width is at most 260dp and is limited by the room right of the button minus 14dp. At
	 * density 2, a 96 px button at x=100 on a 1080 px frame gives min(520, 856) = 520 px. Under
	 * 100dp it is skipped.
	 */
	private void showFullscreenHint() {
		if (!current() || !available || dialog != null || !expand.isShown()
			|| !ViewCompat.isAttachedToWindow(expand) || !expand.hasWindowFocus()) {
			return;
		}
		dismissFullscreenHint();
		View view = activity.getLayoutInflater()
			.inflate(R.layout.tooltip_hide_appbars, null);
		TextView text = view.findViewById(R.id.tv_tooltip);
		text.setText(R.string.live_class_screen_fullscreen_hint);
		Rect visible = new Rect();
		expand.getWindowVisibleDisplayFrame(visible);
		int[] location = new int[2];
		expand.getLocationOnScreen(location);
		int temporaryWidth = Math.min(
			dp(260),
			visible.right - location[0] - expand.getWidth() - dp(14)
		);
		if (temporaryWidth < dp(100)) {
			return;
		}
		// The text's max width excludes the popup's padding, and it is kept at least 1 px.
		text.setMaxWidth(Math.max(
			1,
			temporaryWidth - view.getPaddingLeft() - view.getPaddingRight()
		));
		// Measured up front so its height is known for the vertical offset below.
		view.measure(
			View.MeasureSpec.makeMeasureSpec(temporaryWidth, View.MeasureSpec.AT_MOST),
			View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
		);
		PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setOutsideTouchable(true);
		popup.setFocusable(false);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setClippingEnabled(true);
		PopupWindowCompat.setOverlapAnchor(popup, false);
		// hint is set before show. The dismiss listener compares it with this popup, so an older
		// popup's dismissal cannot clear a newer one.
		hint = popup;
		popup.setOnDismissListener(() -> {
			if (hint == popup) {
				hint = null;
				handler.removeCallbacks(hideHint);
			}
		});
		try {
			// The x offset starts half the button width plus 10dp right of the button's left edge.
			// The y offset centers the popup vertically on the button: a 48 px button and a 40 px
			// popup give y = -44, so the popup spans 4..44 around a center of 24.
			PopupWindowCompat.showAsDropDown(
				popup,
				expand,
				expand.getWidth() / 2 + dp(10),
				-(expand.getHeight() + view.getMeasuredHeight()) / 2,
			        Gravity.LEFT
			);
			long duration = 8_000L;
			AccessibilityManager manager = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
			// On API 29+ the 8 s display time may be lengthened to the user's accessibility
			// timeout.
			if (Build.VERSION.SDK_INT >= 29 && manager != null) {
				duration = manager.getRecommendedTimeoutMillis((int) duration, AccessibilityManager.FLAG_CONTENT_TEXT);
			}
			handler.postDelayed(hideHint, duration);
		} catch (RuntimeException ignored) {
			dismissFullscreenHint();
		}
	}

	/**
	 * The field is nulled before dismiss, so the listener's check fails and the callbacks are
	 * removed here directly. A hint that was scheduled but not yet shown is cancelled too.
	 */
	private void dismissFullscreenHint() {
		handler.removeCallbacks(showHint);
		handler.removeCallbacks(hideHint);
		PopupWindow popup = hint;
		hint = null;
		if (popup != null) {
			try {
				popup.dismiss();
			} catch (RuntimeException ignored) {
			}
		}
	}

	private void updateButton() {
		expand.setEnabled(available && current());
		// 0.4 alpha marks the button disabled whenever the video is unavailable or the screen is
		// not current.
		expand.setAlpha(expand.isEnabled() ? 1f : 0.4f);
	}

	private void restoreIfReady() {
		// Rechecked because the video may have gone away between the post and this run.
		if (restorePending && available && current()) {
			enter();
		}
	}

	/**
	 * The dialog, host and overlays are assigned before restartFrameWait, so loading appears in
	 * fullscreen before the renderer attaches. Any RuntimeException from attach or window setup
	 * runs exit(), which undoes everything through restoreInline because dialog is already set,
	 * and then shows a toast.
	 */
	void enter() {
		if (!current() || !available || dialog != null || fullscreenRenderer == null) {
			return; }
		dismissFullscreenHint();
		restorePending = false;
		Dialog room = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		View content = activity.getLayoutInflater()
			.inflate(R.layout.live_class_screen_fullscreen, null, false);
		FrameLayout fullscreenVideo = content.findViewById(R.id.live_class_fullscreen_video);
		View screenControls = content.findViewById(R.id.live_class_fullscreen_controls);
		View tap = content.findViewById(R.id.live_class_fullscreen_tap);
		View close = content.findViewById(R.id.live_class_fullscreen_exit);
		qualityButton = content.findViewById(R.id.live_class_fullscreen_quality);
		qualityButton.setOnClickListener(view -> showQualityMenu());
		updateQualityDescription();
		dialog = room;
		fullscreenHost = fullscreenVideo;
		fullscreenLoading = activity.getLayoutInflater()
			.inflate(R.layout.live_class_screen_loading, fullscreenVideo, false);
		fullscreenLoadingText = fullscreenLoading.findViewById(R.id.live_class_screen_loading_text);
		fullscreenVideo.addView(fullscreenLoading);
		fullscreenQualityStatus = activity.getLayoutInflater()
			.inflate(R.layout.live_class_screen_quality_status, fullscreenVideo, false);
		fullscreenVideo.addView(fullscreenQualityStatus);
		renderQualityStatus();
		controls = screenControls;
		controlsShown = true;
		room.setOwnerActivity(activity);
		room.setCanceledOnTouchOutside(false);
		// Passing this dialog lets restoreInline ignore stale dismissals. When exit() also calls
		// restoreInline, the second call does nothing because dialog is already null.
		room.setOnDismissListener(dismissed -> {
			restoreInline(room);
		});
		tap.setOnClickListener(view -> showControls());
		screenControls.setOnClickListener(view -> showControls());
		close.setOnClickListener(view -> exit());
		try {
			restartFrameWait();
			if (!fullscreenRenderer.attach(fullscreenVideo)) {
				throw new IllegalStateException("Fullscreen renderer unavailable");
			}
			room.setContentView(content);
			Window window = room.getWindow();
			if (window != null) {
				window.setBackgroundDrawableResource(android.R.color.black);
				window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				// Content draws behind the system bars; the insets listener below then keeps the
				// overlays clear of them.
				WindowCompat.setDecorFitsSystemWindows(window, false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					android.view.WindowManager.LayoutParams attrs = window.getAttributes();
					attrs.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams
						.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
					window.setAttributes(attrs);
				}
			}
			// The video is padded only by the display cutout, so it fills the area under the
			// hidden bars. Status and controls use insets ignoring visibility, so they stay clear
			// when bars swipe in. Example: safe.top 80 px at density 2 gives a controls topMargin
			// of 96. The controls' bottom margin is left unchanged.
			ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
				// Insets that arrive after this dialog was closed or replaced are passed through
				// untouched.
				if (dialog != room) {
					return insets;
				}
				Insets cut = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
				fullscreenVideo.setPadding(cut.left, cut.top, cut.right, cut.bottom);
				Insets safe = insets.getInsetsIgnoringVisibility(
					WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
				);
				if (fullscreenQualityStatus != null) {
					FrameLayout.LayoutParams status = (FrameLayout.LayoutParams)
						fullscreenQualityStatus.getLayoutParams();
					status.leftMargin = safe.left + dp(16);
					status.rightMargin = safe.right + dp(16);
					status.topMargin = safe.top + dp(16);
					status.bottomMargin = safe.bottom + dp(16);
					fullscreenQualityStatus.setLayoutParams(status);
				}
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) screenControls.getLayoutParams();
				params.leftMargin = safe.left + dp(8);
				params.rightMargin = safe.right + dp(8);
				params.topMargin = safe.top + dp(8);
				screenControls.setLayoutParams(params);
				return insets;
			});
			room.show();
			if (window != null) {
				// Set after show(), so the window fills the screen; the bars and keyboard are then
				// hidden, and a swipe brings the bars back only briefly.
				window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				WindowInsetsControllerCompat system = WindowCompat.getInsetsController(window, window.getDecorView());
				system.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				system.hide(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
			}
			// Forces the insets listener to run with the new window flags.
			ViewCompat.requestApplyInsets(content);
			showControls();
		} catch (RuntimeException failure) {
			exit();
			Toast.makeText(activity, R.string.live_class_screen_view_failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Cancels a pending hide and bumps the version so a running hide's end action is ignored. A
	 * hidden panel starts transparent and one panel-height up, then slides in over 220 ms.
	 * withEndAction(null) clears an end action left on the view's animator. Auto-hide is skipped
	 * while the quality menu is open or touch exploration is on. Otherwise it hides after 4 s,
	 * lengthened on Q+ by the accessibility timeout.
	 */
	private void showControls() {
		if (dialog == null || !dialog.isShowing() || controls == null) {
			return; }
		handler.removeCallbacks(hide);
		animationVersion++;
		View panel = controls;
		boolean wasHidden = panel.getVisibility() != View.VISIBLE;
		panel.animate().cancel();
		controlsShown = true;
		panel.setVisibility(View.VISIBLE);
		if (wasHidden) {
			panel.setAlpha(0f);
			panel.setTranslationY(-panel.getHeight());
		}
		panel.animate().alpha(1f).translationY(0f).setDuration(220L)
			.withEndAction(null).start();
		if (qualityDialog != null) {
			return;
		}
		AccessibilityManager manager = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
		// Controls stay visible while touch exploration is active.
		if (manager != null && manager.isTouchExplorationEnabled()) {
			return; }
		long duration = HIDE_AFTER_MS;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && manager != null) {
			duration = manager.getRecommendedTimeoutMillis(
				(int) duration,
				AccessibilityManager.FLAG_CONTENT_TEXT
					| AccessibilityManager.FLAG_CONTENT_CONTROLS
			);
			}
		handler.postDelayed(hide, duration);
	}

	/**
	 * Slides the panel up over 250 ms. The end action hides it only if the same dialog, panel and
	 * version are still current; INVISIBLE rather than GONE keeps its height for the next
	 * slide-in.
	 */
	private void hideControls() {
		if (qualityDialog != null || dialog == null || !dialog.isShowing()
			|| controls == null || !controlsShown) {
			return; }
		Dialog room = dialog;
		long version = ++animationVersion;
		controlsShown = false;
		View panel = controls;
		panel.animate().cancel();
		panel.animate().alpha(0f).translationY(-panel.getHeight()).setDuration(250L)
			.withEndAction(() -> {
				if (dialog == room && controls == panel
					&& animationVersion == version && !controlsShown) {
					panel.setVisibility(View.INVISIBLE);
					}
			}).start();
	}

	/**
	 * Clearing restorePending keeps a saved fullscreen from reopening later. The finally block
	 * restores inline even when dismiss throws or the dismiss listener does not run.
	 */
	public void exit() {
		restorePending = false;
		handler.removeCallbacks(restore);
		Dialog room = dialog;
		if (room == null) { return; }
		try { room.dismiss(); }
		catch (RuntimeException ignored) {}
		finally { restoreInline(room); }
	}

	public void exitIfShowing() { if (dialog != null) { exit(); } }

	/**
	 * The identity check makes this run once per dialog. dialog is nulled before the menu closes,
	 * so the menu's listener does not reshow controls. The renderer is detached and the fullscreen
	 * views are dropped; renderQualityStatus then moves any message to the inline overlay, and
	 * loading restarts inline if no inline frame has been drawn.
	 */
	private void restoreInline(Dialog handledRoom) {
		if (dialog != handledRoom) {
			return;
		}
		handler.removeCallbacks(hide);
		animationVersion++;
		if (controls != null) {
			controls.animate().cancel();
		}
		dialog = null;
		dismissQualityMenu();
		qualityButton = null;
		controls = null;
		controlsShown = false;
		finishFrameWait();
		if (fullscreenRenderer != null) {
			fullscreenRenderer.detach();
		}
		fullscreenHost = null;
		fullscreenLoading = null;
		fullscreenLoadingText = null;
		fullscreenQualityStatus = null;
		renderQualityStatus();
		if (available && !inlineFrameReady) {
			restartFrameWait();
		}
	}

	public void save(Bundle outState) {
		// Also true while a restore is still waiting for the video, so a second recreation keeps
		// the request.
		outState.putBoolean(SAVED_FULLSCREEN, restorePending || (dialog != null && dialog.isShowing()));
	}

	/**
	 * exit() runs while current() is still true, so its restoreInline may restart loading;
	 * finishFrameWait after destroyed is set hides it again. clearQualityStatus runs before the
	 * renderer is dropped, so a pending change is rolled back first.
	 */
	public void destroy() {
		dismissFullscreenHint();
		exit(); dismissQualityMenu(); destroyed = true; clearQualityStatus();
		finishFrameWait();
		handler.removeCallbacks(hide); handler.removeCallbacks(restore);
		expand.setOnClickListener(null); fullscreenRenderer = null; }
	/**
	 * Same order as QUALITY_VALUES.
	 */
	private String[] qualityLabels() {
		return new String[] {
			activity.getString(R.string.live_class_screen_quality_480),
			activity.getString(R.string.live_class_screen_quality_720)
		};
	}
	/**
	 * The button is hidden for camera renderers. Otherwise its description names the current
	 * label; quality() 720 maps to index 1, and an unknown height falls back to the first label.
	 */
	private void updateQualityDescription() {
		if (qualityButton != null && fullscreenRenderer != null) {
			qualityButton.setVisibility(fullscreenRenderer.camera()
				? View.GONE : View.VISIBLE);
			if (!fullscreenRenderer.camera()) {
				qualityButton.setContentDescription(activity.getString(
					R.string.live_class_screen_quality_selected,
					qualityLabels()[qualityIndex(fullscreenRenderer.quality())]
				));
			}
		}
	}
	/**
	 * Inside this method `dialog` is the menu and `this.dialog` is the fullscreen dialog. The
	 * captured room keeps a choice from applying after fullscreen closed or changed. Auto-hide is
	 * cancelled while the menu is open, and its dismiss listener calls showControls, which
	 * restarts the timer.
	 */
	private void showQualityMenu() {
		if (!current() || !available || dialog == null || fullscreenRenderer == null
			|| qualityDialog != null || fullscreenRenderer.camera()) {
				return; }
		Dialog room = dialog;
		int selected = qualityIndex(fullscreenRenderer.quality());
		handler.removeCallbacks(hide);
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.live_class_screen_quality)
			.setSingleChoiceItems(
				qualityLabels(),
				selected,
			        (dialogInterface, which) -> {
					if (current() && this.dialog == room) {
						requestQuality(QUALITY_VALUES[which]);
					}
					dialogInterface.dismiss();
				}
			)
			.setNegativeButton(android.R.string.cancel, null)
			.create();
		qualityDialog = dialog;
		dialog.setOnDismissListener(dismissed -> {
			if (qualityDialog == dialog) {
				qualityDialog = null;
				if (this.dialog == room) {
					showControls();
				}
				}
		});
		try { dialog.show(); }
		catch (RuntimeException ignored) { dismissQualityMenu(); showControls(); }
	}
	/**
	 * When no change is awaited, the renderer is already at this height, and the last frame
	 * matches availableShortEdge, it only shows "unchanged" for 6 s. clearQualityStatus first
	 * rolls back any change in flight. A refused setQuality shows "unavailable" for 8 s; otherwise
	 * the change begins.
	 */
	private void requestQuality(int height) {
		if (!current() || !available || fullscreenRenderer == null) { return; }
		int expectedShortEdge = fullscreenRenderer.availableShortEdge(height);
		boolean alreadySelected = !qualityAwaiting
			&& fullscreenRenderer.quality() == height
			&& LiveClassScreenQuality.matchesReceived(expectedShortEdge, receivedShortEdge);
		clearQualityStatus();
		if (alreadySelected) {
			qualityMessage = activity.getString(R.string.live_class_screen_quality_unchanged);
			renderQualityStatus(); handler.postDelayed(hideQualityStatus, 6_000L); return; }
		if (!fullscreenRenderer.setQuality(height)) {
			qualityMessage = activity.getString(R.string.live_class_screen_quality_unavailable);
			renderQualityStatus(); handler.postDelayed(hideQualityStatus, 8_000L); }
		else {
			beginQualityChange(height); }
		updateQualityDescription(); }
	/**
	 * When the expected short edge is known and more than 12 below the request, the message names
	 * the limit. Requesting 720 with 540 expected gives 540 < 708, so the message shows 540; 710
	 * expected gives the plain message. A 20 s timeout rolls back. If the last frame already
	 * matches, the finish is scheduled at 650 ms.
	 */
	private void beginQualityChange(int height) {
		clearQualityStatus(); qualityChanging = true; qualityAwaiting = true;
		qualityProgressAt = SystemClock.uptimeMillis();
		changedQuality = height; qualityStartedAt = SystemClock.uptimeMillis();
		qualityMessage = activity.getString(R.string.live_class_screen_quality_changing);
		int expectedShortEdge = fullscreenRenderer != null
			? fullscreenRenderer.expectedShortEdge() : 0;
		if (expectedShortEdge > 0
			&& expectedShortEdge < changedQuality
				- 12) {
			qualityMessage = activity.getString(
				R.string.live_class_screen_quality_changing_limited,
				expectedShortEdge
			);
		}
		Log.i("LiveClassQuality", "requested=" + changedQuality
			+ "p expected=" + expectedShortEdge + "p");
		renderQualityStatus();
		handler.postDelayed(qualityTimeout, 20_000L);
		if (LiveClassScreenQuality.matchesReceived(expectedShortEdge, receivedShortEdge)) {
			qualityFrameMatched = true;
			handler.postDelayed(qualityReady, 650L);
		}
	}
	/**
	 * Only frames from the visible target count; a fullscreen frame while inline, or the reverse,
	 * is dropped. A 1280x720 frame gives short edge 720. Size changes are logged once each. While
	 * a change is awaited, only frames decoded after it started are judged. A match schedules the
	 * finish at least 650 ms after the start, and a mismatch cancels a pending finish. Example:
	 * start 10000 ms, matching frame at 10200 ms gives remaining 450.
	 */
	public void onQualityFrame(
		int width, int height, long decodedAt, boolean fullscreenFrame) {
		if (fullscreenRenderer != null && fullscreenRenderer.camera()) return;
		if (!current() || !available) { return; }
		if (fullscreenFrame != (dialog != null)) { return; }
		if (width <= 0 || height <= 0) {
			return; }
		int receivedShortEdge = Math.min(width, height);
		if (width != receivedWidth || height != receivedHeight) {
			receivedWidth = width; receivedHeight = height;
			Log.i("LiveClassQuality", "received=" + width + "x" + height
				+ " shortEdge=" + receivedShortEdge + "p");
		}
		this.receivedShortEdge = receivedShortEdge;
		lastDecodedAt = decodedAt;
		if (qualityAwaiting && fullscreenRenderer != null
			&& decodedAt > qualityStartedAt) {
				int expectedShortEdge = fullscreenRenderer.expectedShortEdge();
				qualityFrameMatched = LiveClassScreenQuality
					.matchesReceived(expectedShortEdge, receivedShortEdge);
				long now = SystemClock.uptimeMillis();
				// The waiting log is throttled to at most once per 5 s.
				if (qualityChanging && now - qualityProgressAt >= 5_000L) {
					qualityProgressAt = now;
					Log.i("LiveClassQuality", "waiting requested=" + changedQuality
						+ "p expected=" + expectedShortEdge + "p received="
						+ receivedShortEdge + "p elapsedMs=" + (now - qualityStartedAt));
						}
				handler.removeCallbacks(qualityReady);
				if (qualityFrameMatched) {
					long remaining = 650L - (SystemClock.uptimeMillis() - qualityStartedAt);
					if (remaining > 0L) { handler.postDelayed(qualityReady, remaining); }
					else { finishQualityChange(); }
					} } }
	/**
	 * Rechecks the latest frame against expectedShortEdge, because a later mismatched frame may
	 * have arrived. A refused confirmQuality takes the same path as a timeout. On success the
	 * applied short edge is shown for 6 s.
	 */
	private void finishQualityChange() {
		if (!qualityAwaiting || !qualityFrameMatched || !current()
			|| !available || fullscreenRenderer == null
			|| !LiveClassScreenQuality.matchesReceived(
				fullscreenRenderer.expectedShortEdge(), receivedShortEdge)) { return; }
		if (!fullscreenRenderer.confirmQuality(changedQuality)) {
			qualityTimedOut();
			return;
		}
		qualityChanging = false; qualityAwaiting = false;
		handler.removeCallbacks(hideQualityStatus);
		handler.removeCallbacks(qualityTimeout); handler.removeCallbacks(qualityReady);
		qualityMessage = activity.getString(
			R.string.live_class_screen_quality_applied, receivedShortEdge);
		updateQualityDescription();
		Log.i("LiveClassQuality", "applied requested=" + changedQuality
			+ "p received=" + receivedShortEdge + "p elapsedMs="
			+ (SystemClock.uptimeMillis() - qualityStartedAt));
		renderQualityStatus();
		handler.postDelayed(hideQualityStatus, 6_000L);
		}
	/**
	 * The renderer's quality() is read before restoreQuality, and that value fills both the
	 * message and the log's restored field. The outcome of restoreQuality picks the rolled-back or
	 * pending text, which stays for 8 s.
	 */
	private void qualityTimedOut() {
		if (!qualityAwaiting || !current() || !available
			|| fullscreenRenderer == null) return;
		int requested = fullscreenRenderer.quality();
		boolean restored = fullscreenRenderer.restoreQuality();
		qualityChanging = false; qualityAwaiting = false; qualityFrameMatched = false;
		handler.removeCallbacks(qualityReady); handler.removeCallbacks(qualityTimeout);
		handler.removeCallbacks(hideQualityStatus);
		qualityMessage = activity.getString(restored
			? R.string.live_class_screen_quality_rolled_back
			: R.string.live_class_screen_quality_restore_pending, requested);
		// Age of the last decoded frame for the log; -1 when none arrived since the reset.
		long stale = lastDecodedAt > 0L
			? SystemClock.uptimeMillis() - lastDecodedAt : -1L;
		Log.i("LiveClassQuality", "rolled-back requested=" + changedQuality
			+ "p restored=" + requested + "p received=" + receivedShortEdge
			+ "p lastFrameAgeMs=" + stale);
		updateQualityDescription();
		renderQualityStatus();
		handler.postDelayed(hideQualityStatus, 8_000L);
	}
	/**
	 * Only the overlay of the current target can be visible; the other is forced to GONE.
	 */
	private void renderQualityStatus() {
		updateQualityStatus(inlineQualityStatus, dialog == null);
		updateQualityStatus(fullscreenQualityStatus, dialog != null);
	}
	/**
	 * The spinner shows only while a change is in progress; applied, unchanged and rollback
	 * messages show text alone.
	 */
	private void updateQualityStatus(View statusView, boolean target) {
		if (statusView == null) return;
		boolean visible = target && qualityMessage != null && current() && available;
		statusView.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (!visible) return;
		((TextView) statusView.findViewById(R.id.live_class_quality_status_text))
			.setText(qualityMessage);
		statusView.findViewById(R.id.live_class_quality_status_progress)
			.setVisibility(qualityChanging ? View.VISIBLE : View.GONE);
		statusView.bringToFront();
	}
	private void hideQualityMessage() {
		qualityMessage = null;
		renderQualityStatus();
	}
	/**
	 * A change still awaited is rolled back through restoreQuality. All quality timers are
	 * cancelled and both overlays hidden, so no old message or finish survives into a new request.
	 */
	private void clearQualityStatus() {
		if (qualityAwaiting && fullscreenRenderer != null) {
			fullscreenRenderer.restoreQuality();
		}
		qualityChanging = false; qualityAwaiting = false; qualityFrameMatched = false;
		qualityMessage = null; handler.removeCallbacks(qualityTimeout);
		handler.removeCallbacks(qualityReady); handler.removeCallbacks(hideQualityStatus);
		inlineQualityStatus.setVisibility(View.GONE);
		if (fullscreenQualityStatus != null) {
			fullscreenQualityStatus.setVisibility(View.GONE); }
	}
	/**
	 * The field is cleared before dismiss, so the menu's listener sees a mismatch and does not
	 * reshow controls; callers call showControls themselves when needed.
	 */
	private void dismissQualityMenu() {
		AlertDialog menu = qualityDialog; qualityDialog = null;
		if (menu != null) {
			try { menu.dismiss(); } catch (RuntimeException ignored) { }
			}
		}
	/**
	 * Unknown heights map to index 0, the 480 row.
	 */
	private int qualityIndex(int height) {
		for (int index = 0; index < QUALITY_VALUES.length; index++) {
			if (QUALITY_VALUES[index] == height) { return index; }
		}
		return 0;
	}
	/**
	 * Rounds to the nearest pixel; 16dp at density 2.625 gives 42.
	 */
	private int dp(int value) {
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}
}
