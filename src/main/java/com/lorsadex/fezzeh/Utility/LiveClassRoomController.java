package com.lorsadex.fezzeh.Utility;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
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
import com.lorsadex.fezzeh.livekit.LiveKitAudioSession;
import com.lorsadex.fezzeh.livekit.LiveKitClassroomChannel;

import java.util.UUID;

/**
 * Joins the live class screen's parts: the entry flow and its dialog, the session requests, the
 * media service, the audio buttons and the roster and chat panels. Built inside onCreate by
 * LiveClassActivity. The camera, screen, file, playback and recording controllers join at the
 * places marked "Part 2".
 */
public final class LiveClassRoomController {
    private final AppCompatActivity activity;
    private final LiveClassPrepareResponse prepared;
    private final long auth;
    private final int classId;
    private final boolean manager;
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
    private boolean finishedRejoin;
    private boolean connecting;
    private boolean connected;
    private boolean microphoneOn;
    private boolean microphoneAllowed;
    private boolean microphoneAfterPermission;
    private boolean speakerOn = true;
    private boolean stopped;
    private boolean left;
    private boolean destroyed;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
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
                if (connecting) flow.connecting();
                binder.attach(audio);
            } else {
                flow.begin(LiveClassEntryFlow.Action.JOIN);
            }
            renderAudio();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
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
        manager = role == 2 || role == 3;
        if (savedInstanceState != null) {
            speakerOn = savedInstanceState.getBoolean("live_class_speaker", true);
        }
        dialog = new LiveClassFlowDialog(activity);
        flow = new LiveClassEntryFlow(new EntryHost());
        flow.restoreRestart(savedInstanceState != null
                && savedInstanceState.getBoolean("live_class_restart", false));
        APIInterface api = APIClient.getClient(AppConfig.URLAPI, activity).create(APIInterface.class);
        session = new LiveClassSessionController(api, prepared, new SessionHost());
        panels = new LiveClassPanelsController(activity, savedInstanceState, role);
        panels.setMicrophoneAccessListener(allowed -> {
            microphoneAllowed = allowed;
            renderAudio();
        });
        // Part 2: the camera, file library, recording, fullscreen and camera grid controllers are
        // built here, while registerForActivityResult is still allowed.

        microphone = activity.findViewById(R.id.live_class_microphone);
        speaker = activity.findViewById(R.id.live_class_speaker);
        participants = activity.findViewById(R.id.live_class_participants);
        microphonePermission = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), granted -> {
                    boolean wanted = microphoneAfterPermission;
                    microphoneAfterPermission = false;
                    if (destroyed) return;
                    if (!granted) toast(activity.getString(R.string.live_class_microphone_denied));
                    else if (wanted && binder != null) binder.setMicrophoneEnabled(true);
                });
        microphone.setOnClickListener(view -> {
            if (binder == null || !connected) return;
            if (!microphoneOn && !microphoneGranted()) {
                microphoneAfterPermission = true;
                microphonePermission.launch(Manifest.permission.RECORD_AUDIO);
                return;
            }
            binder.setMicrophoneEnabled(!microphoneOn);
        });
        speaker.setOnClickListener(view -> {
            // Before the room is connected only the choice is kept; connect passes it on.
            if (binder != null && connected) binder.setSpeakerEnabled(sessionId, !speakerOn);
            else {
                speakerOn = !speakerOn;
                renderAudio();
            }
        });
        renderAudio();
        participants.setText(activity.getString(R.string.live_class_participants_count, 0));

        activity.bindService(new Intent(activity, LiveClassMediaService.class), connection,
                Context.BIND_AUTO_CREATE);
        if (!microphoneGranted()) microphonePermission.launch(Manifest.permission.RECORD_AUDIO);
    }

    public void requestExit() {
        // Part 2: the file library takes Back first (its open PDF or playback).
        flow.requestExit();
    }

    public void onResume() {
        // Part 2: camera.bind, fileLibrary.state(true, ...) and recording.refresh go here.
        if (!stopped) return;
        stopped = false;
        // EntryFlow keeps its state across suspend() but shows it again only on a state call.
        if (connected) flow.connected();
        else if (finishedText != null) flow.finished(finishedText, finishedRejoin);
        else if (connecting) flow.connecting();
        else if (!session.isBusy()) flow.begin(flow.action());
    }

    public void onStop() {
        // Part 2: camera.detach, fileLibrary.state(false, ...) and recording.yieldDialog go here.
        stopped = true;
        flow.suspend();
    }

    public void save(Bundle out) {
        panels.save(out);
        // Part 2: fileLibrary.save and the fullscreen controller's save go here.
        out.putBoolean("live_class_restart", flow.restarting());
        out.putBoolean("live_class_speaker", speakerOn);
    }

    public void destroy() {
        destroyed = true;
        cancelTimer();
        session.cancel();
        dialog.hide();
        // Part 2: recording, file library, camera, fullscreen and grid are released here.
        panels.disconnected();
        if (binder != null) {
            // The service keeps the room across a rotation; a screen that is really going away
            // ends this class's connection.
            if (left || activity.isFinishing()) binder.closeIf(classId, auth);
            binder.detach();
        }
        activity.unbindService(connection);
        binder = null;
    }

    private boolean current() {
        return !destroyed && !activity.isFinishing() && AppAuthSession.isCurrent(auth);
    }

    private void cancelTimer() {
        if (timer != null) handler.removeCallbacks(timer);
        timer = null;
    }

    private long endTarget() {
        if (sessionId > 0) return sessionId;
        if (problemSessionId > 0) return problemSessionId;
        return expectedSessionId != null ? expectedSessionId : 0;
    }

    private boolean microphoneGranted() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void finish(String text, boolean rejoin) {
        finishedText = text;
        finishedRejoin = rejoin;
        flow.finished(text, rejoin);
    }

    /** The session is over for this screen: its media connection goes and the ids are cleared. */
    private void sessionOver() {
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

    private final class EntryHost implements LiveClassEntryFlow.Host {
        @Override public boolean current() {
            return LiveClassRoomController.this.current();
        }

        @Override public boolean manager() {
            return manager;
        }

        @Override public boolean canEnd() {
            return manager && endTarget() > 0;
        }

        @Override public void request(LiveClassEntryFlow.Action action) {
            if (action == LiveClassEntryFlow.Action.JOIN) {
                session.join(expectedSessionId);
            } else if (action == LiveClassEntryFlow.Action.START) {
                if (startRequestId == null) startRequestId = UUID.randomUUID().toString();
                session.start(startRequestId);
            } else {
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
            left = true;
            cancelTimer();
            if (binder != null) binder.closeIf(classId, auth);
            activity.finish();
        }

        @Override public void cancelTimer() {
            LiveClassRoomController.this.cancelTimer();
        }

        @Override public void later(Runnable task, long delayMillis) {
            cancelTimer();
            timer = task;
            handler.postDelayed(task, delayMillis);
        }

        @Override public void show(String title, String message, boolean progress,
                                   String primaryText, Runnable primaryAction,
                                   String secondaryText, Runnable secondaryAction,
                                   String tertiaryText, Runnable tertiaryAction) {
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
            expectedSessionId = liveClassSessionId;
            // Without a session yet, a manager may start one.
            flow.waiting(liveClassSessionId == null);
        }

        @Override public void ready(LiveClassJoinResponse response) {
            sessionId = response.getSession().getLiveClassSessionId();
            expectedSessionId = sessionId;
            problemSessionId = 0;
            if (binder == null) {
                flow.error(activity.getString(R.string.live_class_connection_ended), 0);
                return;
            }
            connecting = true;
            flow.connecting();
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
            expectedSessionId = liveClassSessionId;
            startRequestId = null;
            flow.begin(LiveClassEntryFlow.Action.JOIN);
        }

        @Override public void started(long liveClassSessionId) {
            expectedSessionId = liveClassSessionId;
            startRequestId = null;
            flow.begin(LiveClassEntryFlow.Action.JOIN);
        }

        @Override public void problemSession(long liveClassSessionId) {
            problemSessionId = liveClassSessionId;
        }

        @Override public void error(String message, int code) {
            flow.error(message, code);
        }

        @Override public void error(String message) {
            flow.error(message, 0);
        }
    }

    private final class AudioListener implements LiveKitAudioSession.Listener {
        @Override public void connected(String identity) {
            if (destroyed) return;
            connecting = false;
            connected = true;
            finishedText = null;
            flow.connected();
            renderAudio();
            // Part 2: camera.bind(binder, sessionId), the screen session's listeners and the
            // file library's state follow the connection here.
        }

        @Override public void disconnected(boolean terminal) {
            if (destroyed) return;
            boolean was = connected;
            connected = false;
            connecting = false;
            microphoneOn = false;
            panels.disconnected();
            participants.setText(activity.getString(R.string.live_class_participants_count, 0));
            renderAudio();
            // Part 2: recording, PDF, camera and screen are detached here.
            // A room that was closed for this member (ended class, removed, left from the notice)
            // is final; a lost connection joins again. A failure before connecting has already
            // been reported through failed().
            if (terminal) finish(activity.getString(R.string.live_class_connection_ended), true);
            else if (was) flow.error(activity.getString(R.string.live_class_connection_ended), 0);
        }

        @Override public void failed(String message) {
            if (destroyed) return;
            if (connecting) flow.error(message, 0);
            else toast(message);
        }

        @Override public void participantsChanged(int count) {
            if (destroyed) return;
            participants.setText(activity.getString(R.string.live_class_participants_count, count));
        }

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
            panels.bind(channel, sessionId);
            // Part 2: recording.bind and fileLibrary.bindPdf take the channel here.
        }
    }
}
