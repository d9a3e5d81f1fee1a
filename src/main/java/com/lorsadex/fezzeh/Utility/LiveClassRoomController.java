/*
 * Runs one live class screen from entry to exit by binding to LiveClassMediaService and, once
 * bound, either taking over a connection the service already holds for this class and auth
 * generation or starting a join through the entry flow. The entry flow asks for joins, starts and
 * ends through EntryHost, the session requests answer on SessionHost, and room events come back on
 * AudioListener and ScreenListener, which bind or clear the camera, screen, panels, PDF and
 * recording. The hosts and listeners share the session ids and the connecting, connected and
 * stopped flags held here. The activity must call onResume, onStop, save and destroy from its own
 * lifecycle, and destroy is what unbinds the service.
 */
package com.lorsadex.fezzeh.Utility;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.LiveClassMediaService;
import com.lorsadex.fezzeh.Model.LiveClassJoinResponse;
import com.lorsadex.fezzeh.Model.LiveClassPrepareResponse;
import com.lorsadex.fezzeh.R;
import com.lorsadex.fezzeh.livekit.LiveClassScreenQuality;
import com.lorsadex.fezzeh.livekit.LiveClassSessionEndedListener;
import com.lorsadex.fezzeh.livekit.LiveKitAudioSession;
import com.lorsadex.fezzeh.livekit.LiveKitClassroomChannel;
import com.lorsadex.fezzeh.livekit.LiveKitScreenShareSession;

import io.livekit.android.renderer.TextureViewRenderer;
import io.livekit.android.room.track.VideoTrack;

import java.util.UUID;

import livekit.org.webrtc.RendererCommon;
import livekit.org.webrtc.VideoFrame;

/**
 * Joins the live class screen's parts: the entry flow and its dialog, the session requests, the
 * media service, the audio buttons and the roster and chat panels; the camera, the screen (share,
 * inline view, camera grid, fullscreen), the file library with its shared PDF and playback, and
 * the recording. Built inside onCreate by LiveClassActivity.
 */
public final class LiveClassRoomController {
    private final AppCompatActivity activity;
    private final LiveClassPrepareResponse prepared;
    /**
     * The auth generation this screen was built under: current() checks it against AppAuthSession,
     * a service connection is taken over only when its generation matches it, and closeIf is
     * passed it with the class id.
     */
    private final long auth;
    private final int classId;
    /**
     * Set by the constructor for class roles 2 and 3: it shows the screen share button, enables
     * the microphone without the panels' permission, and is required by canEnd.
     */
    private final boolean manager;
    /**
     * Main-thread handler for the entry flow's delayed tasks and for moving frame sizes off the
     * renderer's thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LiveClassFlowDialog dialog;
    private final LiveClassEntryFlow flow;
    private final LiveClassSessionController session;
    private final LiveClassPanelsController panels;
    private final ImageButton microphone;
    private final ImageButton speaker;
    private final TextView participants;
    private final ActivityResultLauncher<String> microphonePermission;
    private final AudioListener audio = new AudioListener();
    private final SessionHost sessionHost = new SessionHost();
    private final FrameLayout container;
    private final LiveClassScreenFullscreenController fullscreen;
    private final LiveClassCameraController camera;
    private final LiveClassFileLibraryController fileLibrary;
    private final LiveClassRecordingController recording;
    private final ActivityResultLauncher<Intent> projection;
    private final ImageButton screenShare;
    private final ImageButton expand;
    private final ScreenListener screenListener = new ScreenListener();
    /** The room's screen session and the views on it, from connected() until disconnected(). */
    private LiveKitScreenShareSession screen;
    private LiveClassCameraGridView grid;
    private TextureViewRenderer inline;
    /** The remote screen (or shared file video) shown inline, null when none. */
    private VideoTrack screenTrack;
    /**
     * True while the camera grid listener last reported at least one view; together with
     * screenTrack it makes mediaOpen().
     */
    private boolean cameraTiles;
    /**
     * Sharing and screenBusy come from stateChanged; either one makes the file library's screen
     * action stop the share instead of starting one.
     */
    private boolean sharing;
    private boolean screenBusy;
    /**
     * Null until onServiceConnected and after a service disconnect or destroy, so each use checks
     * it first.
     */
    private LiveClassMediaService.LocalBinder binder;
    /** The last task EntryFlow posted through later(), so cancelTimer removes exactly that one. */
    private Runnable timer;
    /** The session this screen is connected to, 0 before the first ready join. */
    private long sessionId;
    /** The session a join must find: set by waiting, started, ready and recovery replies. */
    private Long expectedSessionId;
    /** A session the server named in a 409, which a manager may end before starting again. */
    private long problemSessionId;
    /** Kept across automatic retries of one start, so the server sees the same request again. */
    private String startRequestId;
    /** Non-null while the flow shows a final state, so onResume can show it again. */
    private String finishedText;
    /**
     * Whether the final state shown with finishedText offers a rejoin; kept so onResume can show
     * the same choice.
     */
    private boolean finishedRejoin;
    /**
     * Connecting runs from ready() (or a takeover of a half-open connection) until connected(), a
     * failure or a clear; connected runs from connected() until clearMedia or sessionOver.
     */
    private boolean connecting;
    private boolean connected;
    private boolean microphoneOn;
    private boolean microphoneAllowed;
    /**
     * Set only when a tap on the microphone asked for permission, so a grant turns the microphone
     * on; the constructor's own request leaves it false, and a grant then only allows later taps.
     */
    private boolean microphoneAfterPermission;
    private boolean speakerOn = true;
    /**
     * Set by onStop and cleared by onResume, which then shows the flow's state again.
     */
    private boolean stopped;
    /**
     * Set by leave() so destroy closes this class's room even if the activity does not yet report
     * finishing.
     */
    private boolean left;
    /**
     * Set first in destroy; callbacks and result handlers check it and return, so none touches
     * released views.
     */
    private boolean destroyed;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A bind that completes after destroy() is ignored.
            if (destroyed) return;
            binder = (LiveClassMediaService.LocalBinder) service;
            LiveClassMediaService.State state = binder.state();
            // A connection this class already holds under the same account (after a rotation or
            // a reopen from the notice) is taken over; anything else starts with a join.
            if ((state.connected || state.connecting) && state.classId == classId
                    && state.authGeneration == auth) {
                sessionId = state.sessionId;
                expectedSessionId = sessionId;
                speakerOn = state.speakerOn;
                connecting = !state.connected;
                // Only a connection still in progress is shown as connecting here; the listener
                // attached below reports the rest.
                if (connecting) flow.connecting();
                binder.attach(audio);
            } else {
                // No matching connection: the flow begins with a join, which reaches session.join
                // through EntryHost.request.
                flow.begin(LiveClassEntryFlow.Action.JOIN);
            }
            // The speaker choice may have been taken from the service state, so the buttons are
            // drawn again.
            renderAudio();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the binder makes the buttons and callbacks that need the service do nothing
            // until a new bind.
            binder = null;
        }
    };

    public LiveClassRoomController(AppCompatActivity activity, LiveClassPrepareResponse prepared,
                                   long authGeneration, Bundle savedInstanceState) {
        this.activity = activity;
        this.prepared = prepared;
        this.auth = authGeneration;
        classId = prepared.getLiveClass().getLiveClassId();
        int role = prepared.getMember().getClassRole();
        // Example: role 2 or 3 gives manager true; any other role, such as 1, gives false.
        manager = role == 2 || role == 3;
        if (savedInstanceState != null) {
            // The speaker choice survives a rotation under the key save() writes, defaulting to
            // on.
            speakerOn = savedInstanceState.getBoolean("live_class_speaker", true);
        }
        dialog = new LiveClassFlowDialog(activity);
        flow = new LiveClassEntryFlow(new EntryHost());
        // Restores the "end and start again" state that save() stores, so a rotation in the middle
        // of that sequence continues it.
        flow.restoreRestart(savedInstanceState != null
                && savedInstanceState.getBoolean("live_class_restart", false));
        APIInterface api = APIClient.getClient(AppConfig.URLAPI, activity).create(APIInterface.class);
        session = new LiveClassSessionController(api, prepared, sessionHost);
        panels = new LiveClassPanelsController(activity, savedInstanceState, role);
        // The panels report whether this member may use the microphone; renderAudio uses it for
        // members who are not managers.
        panels.setMicrophoneAccessListener(allowed -> {
            microphoneAllowed = allowed;
            renderAudio();
        });
        // The camera, file library and recording controllers register for activity results, so
        // they are built here; the camera grid follows the room's screen session (connected()).
        container = activity.findViewById(R.id.live_class_screen_container);
        fullscreen = new LiveClassScreenFullscreenController(activity, container, savedInstanceState);
        fullscreen.setRenderer(new FullscreenRenderer());
        camera = new LiveClassCameraController(activity, classId, manager, auth);
        panels.setCameraAccessListener(camera::setAccessAllowed);
        fileLibrary = new LiveClassFileLibraryController(activity, container, classId, manager, auth,
                savedInstanceState, this::toggleScreenShare);
        // The fullscreen button depends on whether a PDF is open, so playback and PDF changes both
        // redraw it.
        fileLibrary.playbackPresentationListener(this::renderExpand);
        fileLibrary.pdfPresentationListener(this::renderExpand);
        recording = new LiveClassRecordingController(activity, classId, prepared.getMember().getUserId(),
                auth, manager, new RecordingHost());
        projection = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (destroyed) return;
                    // A cancelled prompt or a result without data counts as denied; otherwise the
                    // share fails when the service is gone or startScreenShare returns false, and
                    // each case shows its own toast.
                    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                        toast(activity.getString(R.string.live_class_screen_permission_failed));
                    } else if (binder == null || !binder.startScreenShare(sessionId, result.getData())) {
                        toast(activity.getString(R.string.live_class_screen_start_failed));
                    }
                });
        screenShare = activity.findViewById(R.id.live_class_screen_share);
        // Only managers can share, so the button is hidden for everyone else.
        screenShare.setVisibility(manager ? View.VISIBLE : View.GONE);
        screenShare.setOnClickListener(view -> fileLibrary.choose());
        // One button opens fullscreen: the shared PDF when one is open, else the screen video.
        expand = activity.findViewById(R.id.live_class_screen_fullscreen);
        expand.setOnClickListener(view -> {
            if (fileLibrary.hasPdfForFullscreen()) fileLibrary.expandPdf();
            else fullscreen.enter();
        });
        // With no PDF and no screen track yet, this hides the button.
        renderExpand();

        microphone = activity.findViewById(R.id.live_class_microphone);
        speaker = activity.findViewById(R.id.live_class_speaker);
        participants = activity.findViewById(R.id.live_class_participants);
        microphonePermission = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), granted -> {
                    // The flag is read and cleared before the destroyed check, so a stale request
                    // never carries over to a later result.
                    boolean wanted = microphoneAfterPermission;
                    microphoneAfterPermission = false;
                    if (destroyed) return;
                    if (!granted) toast(activity.getString(R.string.live_class_microphone_denied));
                    else if (wanted && binder != null) binder.setMicrophoneEnabled(true);
                });
        microphone.setOnClickListener(view -> {
            // Taps do nothing until the room is connected and the service is bound.
            if (binder == null || !connected) return;
            // Turning the microphone on without the permission asks first and remembers to turn it
            // on once granted; turning it off never asks.
            if (!microphoneOn && !microphoneGranted()) {
                microphoneAfterPermission = true;
                microphonePermission.launch(Manifest.permission.RECORD_AUDIO);
                return;
            }
            // microphoneOn is not changed here: the service reports the new state through
            // microphoneChanged, which redraws the button.
            binder.setMicrophoneEnabled(!microphoneOn);
        });
        speaker.setOnClickListener(view -> {
            // Before the room is connected only the choice is kept; connect passes it on.
            if (binder != null && connected) binder.setSpeakerEnabled(sessionId, !speakerOn);
            else {
                // Before a connection the choice is flipped locally and later sent by ready() with
                // binder.connect.
                speakerOn = !speakerOn;
                renderAudio();
            }
        });
        renderAudio();
        // The count starts at zero until participantsChanged reports the room's count.
        participants.setText(activity.getString(R.string.live_class_participants_count, 0));

        // Binding continues in onServiceConnected, which decides between a takeover and a join.
        activity.bindService(new Intent(activity, LiveClassMediaService.class), connection,
                Context.BIND_AUTO_CREATE);
        // Asks for the microphone up front; since microphoneAfterPermission is false, a grant here
        // does not turn the microphone on.
        if (!microphoneGranted()) microphonePermission.launch(Manifest.permission.RECORD_AUDIO);
    }

    public void requestExit() {
        // The file library takes Back first (its fullscreen or open PDF).
        if (fileLibrary.handleBack()) return;
        // Otherwise the entry flow decides how to leave, for example by asking first.
        flow.requestExit();
    }

    public void onResume() {
        // The camera was detached in onStop, so it is bound again while the room is connected.
        if (binder != null && connected) camera.bind(binder, sessionId);
        // Tells the file library the screen is visible again, with the current connection, media
        // and share state.
        fileLibrary.state(true, connected, mediaOpen(), sharing);
        recording.refresh();
        if (!stopped) return;
        stopped = false;
        // EntryFlow keeps its state across suspend() but shows it again only on a state call.
        if (connected) flow.connected();
        else if (finishedText != null) flow.finished(finishedText, finishedRejoin);
        else if (connecting) flow.connecting();
        else if (!session.isBusy()) flow.begin(flow.action());
    }

    public void onStop() {
        // The camera is released while the screen is not visible, and onResume binds it again.
        camera.detach();
        fileLibrary.state(false, connected, mediaOpen(), sharing);
        // The recording dialog gives up the shared dialog while the screen is stopped.
        recording.yieldDialog();
        stopped = true;
        flow.suspend();
    }

    public void save(Bundle out) {
        panels.save(out);
        fileLibrary.save(out);
        fullscreen.save(out);
        // Only the restart flag and speaker choice are saved here; the other controllers save
        // their own parts.
        out.putBoolean("live_class_restart", flow.restarting());
        out.putBoolean("live_class_speaker", speakerOn);
    }

    public void destroy() {
        // Set first so callbacks raised by the teardown below return early.
        destroyed = true;
        // Drops any pending entry flow task and the running session request before the views go.
        cancelTimer();
        session.cancel();
        dialog.hide();
        releaseScreen();
        recording.detach();
        fileLibrary.destroy();
        camera.destroy();
        fullscreen.destroy();
        panels.disconnected();
        if (binder != null) {
            // The service keeps the room across a rotation; a screen that is really going away
            // ends this class's connection.
            if (left || activity.isFinishing()) binder.closeIf(classId, auth);
            binder.detach();
        }
        // Unbinds in every case, even when the service never connected.
        activity.unbindService(connection);
        binder = null;
    }

    private boolean current() {
        // False after destroy, while the activity is finishing, or once AppAuthSession no longer
        // reports this auth generation as current; the session requests, the entry flow and the
        // recording all ask this.
        return !destroyed && !activity.isFinishing() && AppAuthSession.isCurrent(auth);
    }

    private void cancelTimer() {
        // Only the task last posted through later() is removed; others on the handler stay.
        if (timer != null) handler.removeCallbacks(timer);
        timer = null;
    }

    private long endTarget() {
        // Picks the session to end: the connected one first, then one the server named in a 409,
        // then the expected one. Example: sessionId 0 and problemSessionId 42 gives 42; all empty
        // gives 0, which canEnd treats as nothing to end.
        if (sessionId > 0) return sessionId;
        if (problemSessionId > 0) return problemSessionId;
        return expectedSessionId != null ? expectedSessionId : 0;
    }

    private boolean microphoneGranted() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void finish(String text, boolean rejoin) {
        // The text and rejoin choice are kept so onResume can show the final state again after a
        // stop.
        finishedText = text;
        finishedRejoin = rejoin;
        flow.finished(text, rejoin);
    }

    /** The session is over for this screen: its media connection goes and the ids are cleared. */
    private void sessionOver() {
        // Unlike clearMedia, this also drops every session id, so the next join looks for any
        // session.
        if (binder != null) binder.closeIf(classId, auth);
        connected = false;
        connecting = false;
        sessionId = 0;
        expectedSessionId = null;
        problemSessionId = 0;
        panels.disconnected();
        renderAudio();
    }

    private void renderAudio() {
        // Enabled only while connected, and for members who are not managers only when the panels
        // allow it; a disabled button is dimmed to 0.4 alpha.
        microphone.setEnabled(connected && (manager || microphoneAllowed));
        microphone.setAlpha(microphone.isEnabled() ? 1f : 0.4f);
        microphone.setSelected(microphoneOn);
        microphone.setContentDescription(activity.getString(microphoneOn
                ? R.string.live_class_microphone_on : R.string.live_class_microphone_off));
        speaker.setSelected(speakerOn);
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    private boolean mediaOpen() {
        // True when a remote screen track is shown inline or the camera grid has at least one
        // view; the file library is told this in each state call.
        return screenTrack != null || cameraTiles;
    }

    /** The file library's screen action: asks for screen capture, or stops the running share. */
    private void toggleScreenShare() {
        if (binder == null || !connected) return;
        // A share that is still starting counts as running, so a second tap stops it instead of
        // asking for capture again.
        if (sharing || screenBusy) {
            binder.stopScreenShare(sessionId);
            return;
        }
        try {
            // The capture prompt's result goes to the projection callback set up in the
            // constructor; if launching it throws, the same permission failure toast is shown.
            projection.launch(activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent());
        } catch (RuntimeException e) {
            toast(activity.getString(R.string.live_class_screen_permission_failed));
        }
    }

    /** Takes the connected room's screen session: the camera grid and the inline screen view. */
    private void bindScreen() {
        LiveKitScreenShareSession next = binder.screenShare(sessionId);
        // The service returns the same session object while the room lasts, so repeated connects
        // keep the existing views.
        if (next == screen) return;
        releaseScreen();
        screen = next;
        if (screen == null) return;
        // The grid fills the container below everything else; its callbacks tell the fullscreen
        // controller about frames and the surface.
        grid = new LiveClassCameraGridView(activity, screen, fullscreen::onFrameDisplayed,
                fullscreen::onInlineSurfaceAvailable, fullscreen::onInlineSurfaceDestroyed);
        // Index 0 with MATCH_PARENT puts the grid at the bottom; the inline view goes in at index
        // 1, above it.
        container.addView(grid, 0, new FrameLayout.LayoutParams(-1, -1));
        // The inline renderer forwards surface and frame events to the fullscreen controller,
        // which uses them for its loading layer and quality checks.
        inline = new TextureViewRenderer(activity) {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                super.onSurfaceTextureAvailable(surface, width, height);
                fullscreen.onInlineSurfaceAvailable();
            }

            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                fullscreen.onInlineSurfaceDestroyed();
                return super.onSurfaceTextureDestroyed(surface);
            }

            @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                super.onSurfaceTextureUpdated(surface);
                fullscreen.onFrameDisplayed();
            }

            @Override public void onFrame(VideoFrame frame) {
                super.onFrame(frame);
                qualityFrame(frame, false);
            }
        };
        screen.initRenderer(inline);
        inline.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        // The inline view stays hidden until trackChanged gives it a track.
        inline.setVisibility(View.GONE);
        container.addView(inline, 1, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        // File playback is drawn over the inline screen view.
        fileLibrary.playbackViewport(inline);
        // The listener keeps this grid in a local, so it never reads the grid field that
        // releaseScreen clears.
        LiveClassCameraGridView target = grid;
        screen.setCameraGridListener(views -> {
            target.setTracks(views);
            // An empty list clears cameraTiles, which can close mediaOpen() if no screen track is
            // shown.
            cameraTiles = !views.isEmpty();
        });
        screen.setListener(screenListener);
    }

    /**
     * Works when nothing is bound: each part checks for null. Listeners are removed first so no
     * screen callback reaches views being torn down.
     */
    private void releaseScreen() {
        if (screen != null) {
            screen.setListener(null);
            screen.setCameraGridListener(null);
        }
        screen = null;
        // The renderer is taken off the track before the inline view is released.
        if (screenTrack != null && inline != null) screenTrack.removeRenderer(inline);
        screenTrack = null;
        cameraTiles = false;
        sharing = false;
        screenBusy = false;
        fullscreen.setScreenPending(false);
        fullscreen.setVideoAvailable(false);
        fileLibrary.playbackViewport(null);
        if (grid != null) {
            grid.close();
            container.removeView(grid);
        }
        if (inline != null) {
            inline.release();
            container.removeView(inline);
        }
        grid = null;
        inline = null;
        // A share can no longer be running, so the camera is no longer blocked by it.
        camera.setOperationBlocked(false);
        renderExpand();
    }

    /** A decoded frame's size, from the renderer's thread, for the quality check (on uptime). */
    private void qualityFrame(VideoFrame frame, boolean inFullscreen) {
        // The rotated size and the decode time are read on the renderer's thread; only the
        // fullscreen update is posted to the main thread, and it is skipped after destroy.
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        long decodedAt = SystemClock.uptimeMillis();
        handler.post(() -> {
            if (!destroyed) fullscreen.onQualityFrame(width, height, decodedAt, inFullscreen);
        });
    }

    /** The fullscreen button: shown for a screen video or an open PDF, which it enlarges. */
    private void renderExpand() {
        boolean pdf = fileLibrary.hasPdfForFullscreen();
        // Example: no PDF and a screen track makes the button visible without changing its enabled
        // state or alpha; no PDF and no track hides it.
        expand.setVisibility(pdf || screenTrack != null ? View.VISIBLE : View.GONE);
        if (pdf) {
            expand.setEnabled(true);
            expand.setAlpha(1f);
        }
    }

    private final class EntryHost implements LiveClassEntryFlow.Host {
        @Override public boolean current() {
            return LiveClassRoomController.this.current();
        }

        @Override public boolean manager() {
            return manager;
        }

        @Override public boolean canEnd() {
            // A member who is not a manager never gets an end option; a manager gets one only when
            // endTarget() names a session.
            return manager && endTarget() > 0;
        }

        @Override public void request(LiveClassEntryFlow.Action action) {
            if (action == LiveClassEntryFlow.Action.JOIN) {
                // A null expected id joins whatever session the class has.
                session.join(expectedSessionId);
            } else if (action == LiveClassEntryFlow.Action.START) {
                // The id is made once and reused by automatic retries; started, recoverySession
                // and a retry the user asks for clear it, so the next start gets a new one.
                if (startRequestId == null) startRequestId = UUID.randomUUID().toString();
                session.start(startRequestId);
            } else {
                // Any other action is an end of the session endTarget() picks.
                session.end(endTarget());
            }
        }

        /** A retry the user asks for is a new attempt: a new start request, any session. */
        @Override public void refreshForRetry(LiveClassEntryFlow.Action action) {
            finishedText = null;
            startRequestId = null;
            if (action == LiveClassEntryFlow.Action.JOIN) expectedSessionId = null;
        }

        @Override public void leave() {
            // Set before finish() so destroy, which follows, knows the screen is going away.
            left = true;
            cancelTimer();
            if (binder != null) binder.closeIf(classId, auth);
            activity.finish();
        }

        @Override public void cancelTimer() {
            LiveClassRoomController.this.cancelTimer();
        }

        @Override public void later(Runnable task, long delayMillis) {
            // Only one delayed task is pending at a time: a new one replaces the last.
            cancelTimer();
            timer = task;
            handler.postDelayed(task, delayMillis);
        }

        @Override public void show(String title, String message, boolean progress,
                                   String primaryText, Runnable primaryAction,
                                   String secondaryText, Runnable secondaryAction,
                                   String tertiaryText, Runnable tertiaryAction) {
            // Dismissing the dialog goes back in the entry flow.
            dialog.show(title, message, progress, flow::back, primaryText, primaryAction,
                    secondaryText, secondaryAction, tertiaryText, tertiaryAction);
        }

        @Override public void hide() {
            dialog.hide();
        }
    }

    private final class SessionHost implements LiveClassSessionController.Host {
        @Override public boolean isCurrent() {
            return current();
        }

        @Override public void busy(boolean value) {
        }

        @Override public void disabled() {
            finish(activity.getString(R.string.live_class_disabled), false);
        }

        @Override public void waiting() {
            waiting(null);
        }

        @Override public void waiting(Long liveClassSessionId) {
            // A null id means the class has no session yet, which is when a manager is offered a
            // start.
            expectedSessionId = liveClassSessionId;
            // Without a session yet, a manager may start one.
            flow.waiting(liveClassSessionId == null);
        }

        @Override public void ready(LiveClassJoinResponse response) {
            sessionId = response.getSession().getLiveClassSessionId();
            expectedSessionId = sessionId;
            problemSessionId = 0;
            // Without the service there is nothing to connect with, so the flow gets an error
            // instead.
            if (binder == null) {
                flow.error(activity.getString(R.string.live_class_connection_ended), 0);
                return;
            }
            connecting = true;
            flow.connecting();
            // The key joins class and session ids, for example class 7 and session 42 give "7:42";
            // the speaker choice made before connecting is passed on.
            binder.connect(response, prepared, auth, activity.getIntent(),
                    classId + ":" + sessionId, speakerOn, audio);
        }

        @Override public void ended() {
            sessionOver();
            String text = activity.getString(R.string.live_class_ended);
            // An end asked for by "end and start again" joins anew instead of finishing.
            if (flow.restarting()) flow.ended(text);
            else finish(text, false);
        }

        @Override public void endingPending() {
            flow.endingPending();
        }

        @Override public void recoverySession(long liveClassSessionId) {
            // The class already has a session: this start gives way and joins it.
            problemSessionId = liveClassSessionId;
            // The join that follows looks for this session, and an end asked for now targets it
            // through endTarget().
            expectedSessionId = liveClassSessionId;
            startRequestId = null;
            flow.begin(LiveClassEntryFlow.Action.JOIN);
        }

        @Override public void started(long liveClassSessionId) {
            expectedSessionId = liveClassSessionId;
            startRequestId = null;
            // The new session is joined right away.
            flow.begin(LiveClassEntryFlow.Action.JOIN);
        }

        @Override public void problemSession(long liveClassSessionId) {
            // Only remembered, for endTarget() when a manager chooses to end it.
            problemSessionId = liveClassSessionId;
        }

        @Override public void error(String message, int code) {
            flow.error(message, code);
        }

        @Override public void error(String message) {
            flow.error(message, 0);
        }
    }

    private final class AudioListener implements LiveClassSessionEndedListener {
        /**
         * Runs once the room is up: the flags and flow are set before the camera, screen and file
         * library are bound, since they read sessionId and connected.
         */
        @Override public void connected(String identity) {
            if (destroyed) return;
            connecting = false;
            connected = true;
            finishedText = null;
            flow.connected();
            renderAudio();
            camera.bind(binder, sessionId);
            bindScreen();
            fileLibrary.state(!stopped, true, mediaOpen(), sharing);
        }

        @Override public void disconnected(boolean terminal) {
            if (destroyed) return;
            // Read before clearMedia resets connected, so a drop during connecting does not report
            // a second error.
            boolean was = connected;
            clearMedia();
            // A room that was closed for this member (ended class, removed, left from the notice)
            // is final; a lost connection joins again. A failure before connecting has already
            // been reported through failed().
            if (terminal) finish(activity.getString(R.string.live_class_connection_ended), true);
            else if (was) flow.error(activity.getString(R.string.live_class_connection_ended), 0);
        }

        /** The class's room was deleted: the class ended for everyone, as the session's end says. */
        @Override public void sessionEnded() {
            if (destroyed) return;
            clearMedia();
            // Reuses SessionHost.ended, which clears the ids and either finishes or continues a
            // restart.
            sessionHost.ended();
        }

        /** The connection is gone: the audio state and the room's media views are cleared. */
        private void clearMedia() {
            connected = false;
            connecting = false;
            microphoneOn = false;
            panels.disconnected();
            participants.setText(activity.getString(R.string.live_class_participants_count, 0));
            renderAudio();
            recording.detach();
            fileLibrary.detachPdf();
            camera.detach();
            releaseScreen();
            // The file library is told nothing is connected, open or shared, keeping only whether
            // the screen is visible.
            fileLibrary.state(!stopped, false, false, false);
        }

        @Override public void failed(String message) {
            if (destroyed) return;
            // While connecting, the failure goes to the entry flow as an error; after that it is
            // only a toast.
            if (connecting) flow.error(message, 0);
            else toast(message);
        }

        @Override public void participantsChanged(int count) {
            if (destroyed) return;
            participants.setText(activity.getString(R.string.live_class_participants_count, count));
        }

        /**
         * The communication flag is not used here; only the speaker state is drawn.
         */
        @Override public void playbackChanged(boolean enabled, boolean communication) {
            if (destroyed) return;
            speakerOn = enabled;
            renderAudio();
        }

        @Override public void microphoneChanged(boolean enabled) {
            if (destroyed) return;
            microphoneOn = enabled;
            renderAudio();
        }

        @Override public void classroomReady(LiveKitClassroomChannel channel) {
            if (destroyed) return;
            // The panels, recording and shared PDF share the room's classroom channel, each with
            // the connected session id.
            panels.bind(channel, sessionId);
            recording.bind(channel, sessionId);
            fileLibrary.bindPdf(channel, sessionId);
        }
    }

    private final class ScreenListener implements LiveKitScreenShareSession.Listener {
        @Override public void trackChanged(VideoTrack track, String owner) {
            // Without an inline view no screen session is bound, so track changes are ignored.
            if (destroyed || inline == null) return;
            boolean changed = track != screenTrack;
            if (changed) {
                if (screenTrack != null) screenTrack.removeRenderer(inline);
                screenTrack = track;
                // The inline renderer moves from the old track to the new one, and the fullscreen
                // view's frame state starts over.
                if (track != null) track.addRenderer(inline);
                fullscreen.resetVideoFrame();
            }
            inline.setVisibility(track == null ? View.GONE : View.VISIBLE);
            // Example: an owner with no track yet marks the screen as pending, with no video
            // available; a track marks the video available and not pending.
            fullscreen.setScreenPending(track == null && owner != null);
            fullscreen.setVideoAvailable(track != null);
            // A new video waits behind the loading layer for its first frame.
            if (changed) fullscreen.beginFrameWait();
            renderExpand();
            fileLibrary.state(!stopped, connected, mediaOpen(), sharing);
        }

        @Override public void stateChanged(boolean value, boolean busy) {
            if (destroyed) return;
            sharing = value;
            screenBusy = busy;
            screenShare.setSelected(value || busy);
            screenShare.setContentDescription(activity.getString(value || busy
                    ? R.string.live_class_screen_stop : R.string.live_class_screen_start));
            // The camera cannot be used while a share is running or starting.
            camera.setOperationBlocked(value || busy);
            fileLibrary.state(!stopped, connected, mediaOpen(), sharing);
        }

        @Override public void failed(String message) {
            if (!destroyed) toast(message);
        }
    }

    /** Shows the screen video in the fullscreen controller's view, with pinch zoom. */
    private final class FullscreenRenderer implements LiveClassScreenFullscreenController.Renderer {
        private TextureViewRenderer view;
        private VideoTrack track;
        private LiveClassScreenZoom zoom;

        @Override public boolean camera() {
            return screen != null && screen.isCameraTrack(screenTrack);
        }

        @Override public boolean attach(FrameLayout video) {
            // Nothing is attached without a screen session and track, and false tells the
            // fullscreen controller so.
            if (screen == null || screenTrack == null) return false;
            view = new TextureViewRenderer(activity) {
                @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    super.onSurfaceTextureUpdated(surface);
                    fullscreen.onFullscreenFrameDisplayed();
                }

                @Override public void onFrame(VideoFrame frame) {
                    super.onFrame(frame);
                    qualityFrame(frame, true);
                }
            };
            screen.initRenderer(view);
            view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            video.addView(view, 0, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            // The track is kept so detach removes the renderer from it even after screenTrack has
            // moved on.
            track = screenTrack;
            track.addRenderer(view);
            // The zoom takes its taps from a view in the fullscreen layout that holds the video
            // frame.
            FrameLayout root = (FrameLayout) video.getParent();
            zoom = new LiveClassScreenZoom(root.findViewById(R.id.live_class_fullscreen_tap), view, video);
            zoom.setEnabled(true);
            // Shared file playback gets its controls in the fullscreen layout as well.
            if (screen.isFilePlaybackTrack(track)) fileLibrary.playbackFullscreen(root);
            return true;
        }

        @Override public void detach() {
            // Works when attach never ran or returned false: each step checks for null.
            fileLibrary.playbackFullscreen(null);
            if (zoom != null) zoom.close();
            if (view != null) {
                if (track != null) track.removeRenderer(view);
                view.release();
                if (view.getParent() instanceof FrameLayout) ((FrameLayout) view.getParent()).removeView(view);
            }
            zoom = null;
            view = null;
            track = null;
        }

        @Override public boolean setQuality(int height) {
            // Without a screen session the quality calls report false, DEFAULT, or 0.
            return screen != null && screen.setReceiveQuality(height);
        }

        @Override public boolean confirmQuality(int height) {
            return screen != null && screen.confirmReceiveQuality(height);
        }

        @Override public boolean restoreQuality() {
            return screen != null && screen.rollbackReceiveQuality();
        }

        @Override public int quality() {
            return screen == null ? LiveClassScreenQuality.DEFAULT : screen.getReceiveQuality();
        }

        @Override public int expectedShortEdge() {
            return screen == null ? 0 : screen.expectedReceiveShortEdge(screenTrack);
        }

        @Override public int availableShortEdge(int height) {
            return screen == null ? 0 : screen.availableReceiveShortEdge(screenTrack, height);
        }
    }

    private final class RecordingHost implements LiveClassRecordingController.Host {
        @Override public boolean current() {
            return LiveClassRoomController.this.current();
        }

        /** The recording dialog shares the entry flow's dialog, only while the flow leaves it free. */
        @Override public boolean canShow() {
            // Kept false while the screen is stopped, and otherwise left to the entry flow.
            return !stopped && flow.canShowRecording();
        }

        @Override public void show(String title, String message, boolean busy, Runnable onDismiss,
                                   String primaryText, Runnable primaryAction,
                                   String secondaryText, Runnable secondaryAction) {
            // The recording dialog has no third button.
            dialog.show(title, message, busy, onDismiss, primaryText, primaryAction,
                    secondaryText, secondaryAction, null, null);
        }

        @Override public void hide() {
            dialog.hide();
        }
    }
}
