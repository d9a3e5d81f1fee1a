/*
 * Keeps one live class connection running in a foreground service so audio, microphone, camera and
 * screen sharing continue when the class screen is gone. A bound screen calls LocalBinder.connect,
 * which saves the session details, starts the service in the foreground and creates a
 * LiveKitAudioSession. That session's callbacks update the service fields, refresh the
 * notification and are passed on to whichever listener is attached at that moment. Each attempt
 * gets its own generation number, and release bumps that number so late callbacks from older
 * attempts are dropped. A main-thread handler checks the sign-in every two seconds, and the
 * notification buttons come back through onStartCommand as stop actions.
 */
package com.lorsadex.fezzeh;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.lorsadex.fezzeh.Model.LiveClassChatMessage;
import com.lorsadex.fezzeh.Model.LiveClassJoinResponse;
import com.lorsadex.fezzeh.Model.LiveClassParticipant;
import com.lorsadex.fezzeh.Model.LiveClassPrepareResponse;
import com.lorsadex.fezzeh.Utility.AppAuthSession;
import com.lorsadex.fezzeh.livekit.LiveClassSessionEndedListener;
import com.lorsadex.fezzeh.livekit.LiveKitAudioSession;
import com.lorsadex.fezzeh.livekit.LiveKitCameraSession;
import com.lorsadex.fezzeh.livekit.LiveKitClassroomChannel;
import com.lorsadex.fezzeh.livekit.LiveKitScreenShareSession;

import java.util.List;

public final class LiveClassMediaService extends Service {
    private static final String CHANNEL = "live_class_audio";
    /**
     * Serves as the notification id for startForeground and as the request code of the open and
     * leave PendingIntents; the screen and camera stop actions use their own request codes.
     */
    private static final int NOTICE = 3861;
    /**
     * Each of these three actions is delivered to onStartCommand by a button on the ongoing
     * notification.
     */
    private static final String STOP = "com.lorsadex.fezzeh.STOP_CLASS_AUDIO";
    private static final String STOP_SCREEN = "com.lorsadex.fezzeh.STOP_CLASS_SCREEN";
    private static final String STOP_CAMERA = "com.lorsadex.fezzeh.STOP_CLASS_CAMERA";
    /**
     * Empty listener passed to the classroom channel's start, so roster, chat and send results are
     * discarded at the service level; a screen gets the channel itself through classroomReady.
     */
    private static final LiveKitClassroomChannel.Listener NO_UI = new LiveKitClassroomChannel.Listener() {
        @Override
        public void rosterChanged(List<LiveClassParticipant> participants, boolean hasMore) {
        }

        @Override
        public void messageReceived(LiveClassChatMessage message) {
        }

        @Override
        public void sendFinished(String clientMessageId, boolean sent) {
        }
    };

    /**
     * Bound clients call these methods, and each one reads and writes the outer service's fields
     * directly. Most entry points first check the auth generation, and the media ones also check
     * the session id, so a screen holding an old session cannot act on a newer one.
     */
    public final class LocalBinder extends Binder {
        /**
         * A snapshot copied at call time; later changes to the service do not show up in the
         * returned object.
         */
        public State state() {
            return new State(LiveClassMediaService.this);
        }

        /**
         * Replays the current state to a newly bound listener. Nothing is replayed while the auth
         * generation is stale or the connection is still connecting; in that case the listener is
         * only stored and hears connected later from the session callback.
         */
        public void attach(LiveKitAudioSession.Listener next) {
            ui = next;
            if (!AppAuthSession.isCurrent(authGeneration)) return;
            if (!connected && !connecting) return;
            if (!connected) return;
            next.connected(identity);
            // next.connected may itself attach another listener or detach this one; the replay
            // continues only if next is still the attached listener.
            if (ui == next) {
                next.microphoneChanged(microphoneOn);
                next.playbackChanged(speakerOn, communicationAudio);
                next.participantsChanged(participants);
                if (classroom != null && ui == next) next.classroomReady(classroom);
            }
        }

        /**
         * The connection keeps running after detach; later callbacks only update fields and the
         * notification until a listener attaches again.
         */
        public void detach() {
            ui = null;
            if (classroom != null) classroom.detachListener();
        }

        /**
         * Order matters here: tear down the previous attempt, check the sign-in, store the session
         * details, go foreground, and only then create and connect the session. Any
         * RuntimeException along the way releases everything and reports a failure to the
         * listener.
         */
        public void connect(
                LiveClassJoinResponse join,
                LiveClassPrepareResponse preparation,
                long expectedAuthGeneration,
                Intent postClassIntent,
                String keyValue,
                boolean initialSpeaker,
                LiveKitAudioSession.Listener next
        ) {
            // Bumps the generation so callbacks from any previous attempt are ignored, closes that
            // attempt's session and removes the foreground notification.
            release();
            ui = next;
            // Set after release, because release resets speakerOn to true.
            speakerOn = initialSpeaker;
            // The sign-in is checked before any field is stored, so a stale account leaves the
            // service with no connection and nothing to show in the notification.
            if (!AppAuthSession.isCurrent(expectedAuthGeneration)) {
                ui.failed("حساب کاربری تغییر کرده است؛ دوباره وارد برنامه شوید.");
                return;
            }
            authGeneration = expectedAuthGeneration;
            sessionId = join.getSession().getLiveClassSessionId();
            classId = preparation.getLiveClass().getLiveClassId();
            role = preparation.getMember().getClassRole();
            identity = join.getConnection().getIdentity();
            leaveKey = keyValue;
            // Copied and used as the notification's content intent; the flags bring an existing
            // class screen to the front rather than stacking a new one.
            reopen = new Intent(postClassIntent).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
            // Must be true before the service start below: onStartCommand stops the service when
            // audio is null and nothing is connecting. It also makes the notification show the
            // connecting text.
            connecting = true;
            // Clears the leave flag for this key; markLeft sets it to true once the user leaves or
            // is forced out.
            getSharedPreferences("live_class_session_requests", MODE_PRIVATE)
                    .edit().putBoolean(leaveKey, false).apply();
            // Decides whether the foreground type includes the microphone from the start. Only
            // roles 2 and 3 with RECORD_AUDIO granted get it here; role 1 gets it when the
            // microphone is turned on.
            microphoneType = (role == 2 || role == 3)
                    && ContextCompat.checkSelfPermission(
                            LiveClassMediaService.this, Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED;
            try {
                // updateNotice right after this calls startForeground, as a service started with
                // startForegroundService must. If the platform refuses the start, the exception
                // lands in the catch below.
                ContextCompat.startForegroundService(
                        LiveClassMediaService.this,
                        new Intent(LiveClassMediaService.this, LiveClassMediaService.class)
                );
                updateNotice();
                // Example: if the last attempt was 4, release made the generation 5 and this makes
                // it 6, so callbacks captured with attempt 4 now fail current().
                final long attempt = ++generation;
                audio = new LiveKitAudioSession(getApplicationContext(), new LiveClassSessionEndedListener() {
                    // Callbacks from a superseded or released connection attempt are ignored.
                    private boolean current() {
                        return generation == attempt && audio != null;
                    }

                    @Override
                    public void connected(String value) {
                        if (!current()) return;
                        // The identity the connection reports must match the one from the join
                        // response; otherwise the attempt is treated as a forced leave.
                        if (
                                !AppAuthSession.isCurrent(authGeneration)
                                        || !identity.equals(value)
                        ) {
                            markLeft();
                            finishConnection(
                                    true, "هویت اتصال کلاس تأیید نشد؛ دوباره وارد برنامه شوید."
                            );
                            return;
                        }
                        connecting = false;
                        connected = true;
                        // projectionType stays true while sharing is active or pending, so the
                        // media projection type is already held before capture starts.
                        LiveKitScreenShareSession projection = audio.screenShare();
                        if (projection != null) {
                            projection.setServiceListener((active, pending) -> {
                                if (current()) {
                                    projectionType = active || pending;
                                    updateNotice();
                                }
                            });
                        }
                        LiveKitCameraSession currentCamera = audio.camera();
                        if (currentCamera != null) {
                            currentCamera.setServiceListener(() -> {
                                if (current()) {
                                    // The camera type is kept while the camera has a track or is
                                    // busy starting one.
                                    cameraType = currentCamera.getTrack() != null
                                            || currentCamera.isBusy();
                                    updateNotice();
                                }
                            });
                        }
                        // Switches the notification from the connecting text to the microphone
                        // state.
                        updateNotice();
                        if (ui != null) ui.connected(value);
                    }

                    @Override public void microphoneChanged(boolean enabled) {
                        if (!current()) return;
                        microphoneOn = enabled;
                        // For role 1 the microphone foreground type follows the microphone itself,
                        // so it is added when the microphone turns on and dropped when it turns
                        // off on the next updateNotice.
                        if (role == 1) microphoneType = enabled;
                        if (classroom != null) classroom.localMicrophoneChanged();
                        updateNotice();
                        if (ui != null) ui.microphoneChanged(enabled);
                    }
                    @Override public void playbackChanged(boolean speaker, boolean communication) {
                        if (!current()) return;
                        speakerOn = speaker;
                        communicationAudio = communication;
                        if (ui != null) ui.playbackChanged(speaker, communication);
                    }
                    // The count is not stored here; participants is fed by the throttled count
                    // from configureSignalR below.
                    @Override public void participantsChanged(int count) { current(); }
                    @Override public void classroomReady(LiveKitClassroomChannel value) {
                        // A channel from a stale attempt is closed here, because no other code
                        // will ever hold it.
                        if (!current()) {
                            value.close();
                            return;
                        }
                        classroom = value;
                        // For role 1, losing camera permission stops the camera, and losing
                        // microphone permission below revokes the microphone.
                        value.setLocalCameraPermissionListener(granted -> {
                            if (current() && role == 1 && !granted && audio.camera() != null) {
                                audio.camera().stop();
                            }
                        });
                        value.setLocalMicrophonePermissionListener(granted -> {
                            if (current() && role == 1 && !granted) audio.revokeMicrophone();
                        });
                            value.configureSignalR(
                                    getApplicationContext(),
                                    classId,
                                    sessionId,
                                    authGeneration,
                                    throttledCount -> {
                                        if (!current()) return;
                                        participants = throttledCount;
                                        if (ui != null) ui.participantsChanged(throttledCount);
                                    }
                            );
                        value.start(NO_UI);
                        if (ui != null) ui.classroomReady(value);
                    }
                    // Only a user-initiated disconnect is recorded as leaving; other drops end the
                    // connection without setting the leave flag.
                    @Override public void disconnected(boolean userInitiated) {
                        if (!current()) return;
                        if (userInitiated) markLeft();
                        finishConnection(userInitiated, null);
                    }
                    // Once connected, failures are passed on and the connection is kept. Before
                    // that, the screen gets the message and then disconnected(false) from
                    // finishConnection.
                    @Override public void failed(String message) {
                        if (!current()) return;
                        if (ui != null) ui.failed(message);
                        if (!connected) finishConnection(false, null);
                    }
                    @Override public void sessionEnded() {
                        if (!current()) return;
                        // The class ended for everyone: the connection ends as finishConnection
                        // ends it, and the screen is told of the end rather than of a loss.
                        LiveKitAudioSession.Listener ended = ui;
                        // ui is cleared before release so the teardown reaches only the captured
                        // listener.
                        ui = null;
                        release();
                        stopSelf();
                        if (ended instanceof LiveClassSessionEndedListener) {
                            ((LiveClassSessionEndedListener) ended).sessionEnded();
                        }
                    }
                });
                // Clears any pending check first, so only one two-second check chain runs at a
                // time.
                handler.removeCallbacks(authCheck);
                handler.postDelayed(authCheck, 2_000L);
                // Applied before connect, so playback starts with the speaker choice passed in or
                // restored.
                audio.setSpeakerEnabled(speakerOn);
                audio.connect(join.getConnection().getUrl(), join.getConnection().getToken());
            } catch (RuntimeException cause) {
                // The listener is captured before release; if it were not, the failure message
                // would have no listener to go to after the teardown.
                LiveKitAudioSession.Listener failedUi = ui;
                release();
                stopSelf();
                if (failedUi != null) failedUi.failed("سرویس صدای کلاس راه‌اندازی نشد؛ برنامه را باز نگه دارید و دوباره تلاش کنید.");
            }
        }

        /**
         * Returns false without any change when not connected, when the session id differs or when
         * the account has changed; otherwise returns the session's own result.
         */
        public boolean setSpeakerEnabled(long expectedSessionId, boolean enabled) {
            if (
                    audio == null
                            || !connected
                            || sessionId != expectedSessionId
                            || !AppAuthSession.isCurrent(authGeneration)
            ) return false;
            return audio.setSpeakerEnabled(enabled);
        }

        /**
         * Only roles 1 to 3 may use the microphone, and failures are reported through ui.failed
         * rather than a return value.
         */
        public void setMicrophoneEnabled(boolean enabled) {
            if (
                    audio == null
                            || !connected
                            || role < 1
                            || role > 3
                            || !AppAuthSession.isCurrent(authGeneration)
            ) return;
            // Two separate gates: first the session's publish permission, then the Android
            // RECORD_AUDIO permission.
            if (enabled && !audio.canPublishMicrophone()) {
                if (ui != null) ui.failed("دسترسی میکروفون هنوز تأیید نشده یا گرفته شده است.");
                return;
            }
            if (
                    enabled
                            && ContextCompat.checkSelfPermission(
                                    LiveClassMediaService.this, Manifest.permission.RECORD_AUDIO
                            ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (ui != null) ui.failed("اجازهٔ میکروفون داده نشده است.");
                return;
            }
            try {
                // The microphone type is added to the foreground service before the microphone is
                // enabled, so the service already holds that type when capture begins. A refusal
                // from startForeground is caught below.
                if (enabled && !microphoneType) {
                    microphoneType = true;
                    updateNotice();
                }
                audio.setMicrophoneEnabled(enabled);
            } catch (RuntimeException cause) {
                if (ui != null) ui.failed("فعال‌کردن میکروفون در پس‌زمینه مجاز نیست؛ به صفحهٔ کلاس برگردید.");
            }
        }

        /**
         * Returns null when any guard fails, so callers must check for null before using the
         * result.
         */
        public LiveKitScreenShareSession screenShare(long expectedSessionId) {
            return audio == null
                    || !connected
                    || sessionId != expectedSessionId
                    || !AppAuthSession.isCurrent(authGeneration)
                    ? null
                    : audio.screenShare();
        }

        public LiveKitCameraSession camera(long expectedSessionId) {
            return audio == null
                    || !connected
                    || sessionId != expectedSessionId
                    || !AppAuthSession.isCurrent(authGeneration)
                    ? null
                    : audio.camera();
        }

        /**
         * Shows a local camera preview. It requires role 1 to 3, an idle camera with publish
         * permission and the CAMERA permission.
         */
        public boolean previewCamera(long expectedSessionId, String source) {
            LiveKitCameraSession currentCamera = camera(expectedSessionId);
            if (
                    role < 1
                            || role > 3
                            || currentCamera == null
                            || currentCamera.isBusy()
                            || !currentCamera.canPublishCamera()
                            || ContextCompat.checkSelfPermission(
                                    LiveClassMediaService.this, Manifest.permission.CAMERA
                            ) != PackageManager.PERMISSION_GRANTED
            ) return false;
            try {
                // The camera type is declared before the preview starts. Any screen share is
                // stopped first, so the camera and the screen are not captured at the same time.
                cameraType = true;
                updateNotice();
                LiveKitScreenShareSession projection = screenShare(expectedSessionId);
                if (projection != null) projection.stop();
                if (currentCamera.preview(source)) return true;
            } catch (RuntimeException cause) {
                currentCamera.stop();
            }
            // After a failure, the camera type is worked out again from the camera's real state.
            // An error from updateNotice is ignored so the method can still return false.
            cameraType = currentCamera.getTrack() != null || currentCamera.isBusy();
            try {
                updateNotice();
            } catch (RuntimeException ignored) {
            }
            return false;
        }

        /**
         * Publishing the camera is refused while a screen share is running or starting.
         */
        public boolean shareCamera(long expectedSessionId) {
            LiveKitCameraSession currentCamera = camera(expectedSessionId);
            LiveKitScreenShareSession projection = screenShare(expectedSessionId);
            return role >= 1
                    && role <= 3
                    && currentCamera != null
                    && (projection == null
                            || !(projection.isSharing() || projection.isBusy()))
                    && currentCamera.share();
        }

        public void stopCamera(long expectedSessionId) {
            LiveKitCameraSession currentCamera = camera(expectedSessionId);
            if (role >= 1 && role <= 3 && currentCamera != null) currentCamera.stop();
        }

        /**
         * projectionResult is the consent intent from screen capture. Only roles 2 and 3 may
         * share, and only when no other screen share is active in the room.
         */
        public boolean startScreenShare(
                long expectedSessionId,
                Intent projectionResult
        ) {
            LiveKitScreenShareSession projection = screenShare(expectedSessionId);
            if (
                    projectionResult == null
                            || (role != 2 && role != 3)
                            || projection == null
                            || projection.isBusy()
                            || projection.isSharing()
                            || !projection.canPublishScreen()
                            || projection.isAnotherScreenActive()
            ) return false;
            try {
                LiveKitCameraSession currentCamera = camera(expectedSessionId);
                // The camera is stopped and the projection type declared before start, so the
                // foreground service already carries the media projection type when capture
                // begins.
                if (currentCamera != null) currentCamera.stop();
                projectionType = true;
                updateNotice();
                if (projection.start(projectionResult)) return true;
            } catch (RuntimeException cause) {
                projection.stop();
            }
            // Reached on a false start or an exception; the projection type is dropped again and a
            // failure of the notification refresh is ignored.
            projectionType = false;
            try {
                updateNotice();
            } catch (RuntimeException ignored) {
            }
            return false;
        }

        public void stopScreenShare(long expectedSessionId) {
            LiveKitScreenShareSession projection = screenShare(expectedSessionId);
            if ((role == 2 || role == 3) && projection != null) projection.stop();
        }

        /**
         * ui is cleared first so the closing screen gets no disconnect callbacks from the
         * teardown.
         */
        public void close() {
            ui = null;
            release();
            stopSelf();
        }

        /**
         * Closes only if the class id and the auth generation both match, so a screen for another
         * class or account cannot end this connection.
         */
        public void closeIf(int expectedClassId, long expectedAuthGeneration) {
            if (classId == expectedClassId && authGeneration == expectedAuthGeneration) close();
        }}

    /**
     * An immutable copy of the service's connection fields, returned by LocalBinder.state.
     */
    public static final class State {
        public final int classId;
        public final long sessionId;
        public final long authGeneration;
        public final boolean connecting;
        public final boolean connected;
        public final boolean microphoneOn;
        public final boolean speakerOn;
        public final boolean communicationAudio;
        public final String identity;

        State(LiveClassMediaService service) {
            classId = service.classId;
            sessionId = service.sessionId;
            authGeneration = service.authGeneration;
            connecting = service.connecting;
            connected = service.connected;
            microphoneOn = service.microphoneOn;
            speakerOn = service.speakerOn;
            communicationAudio = service.communicationAudio;
            identity = service.identity;
        }
    }

    private final LocalBinder binder = new LocalBinder();
    /**
     * Main-looper handler that runs the repeating auth check.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LiveKitAudioSession audio;
    private LiveKitAudioSession.Listener ui;
    private LiveKitClassroomChannel classroom;
    private boolean connecting;
    private boolean connected;
    /**
     * Incremented by release and by every connect attempt; callbacks compare it with the number
     * captured for their own attempt.
     */
    private long generation;
    private boolean microphoneOn;
    private boolean speakerOn = true;
    private boolean communicationAudio;
    /**
     * Participant count taken from the classroom SignalR feed and reset to zero by release.
     */
    private int participants;
    private int classId;
    private long sessionId;
    private long authGeneration;
    private String identity;
    /**
     * Role from the prepare response; the media methods compare it against 1, 2 and 3.
     */
    private int role;
    /**
     * Preference key under which the leave flag for this session is written.
     */
    private String leaveKey;
    private Intent reopen;
    /**
     * These three flags choose the foreground service types and the notification text and buttons
     * in updateNotice.
     */
    private boolean microphoneType;
    private boolean projectionType;
    private boolean cameraType;
    // Periodically ends the connection once the signed-in account changes.
    private final Runnable authCheck = new Runnable() {
        @Override
        public void run() {
            // A null session means release already ran, so the chain stops without posting again.
            if (audio == null) return;
            if (!AppAuthSession.isCurrent(authGeneration)) {
                markLeft();
                finishConnection(
                        true,
                        "حساب کاربری تغییر کرده است؛ دوباره وارد برنامه شوید."
                );
                return;
            }
            // Posts itself again every two seconds; only release, or a missing session, ends the
            // chain.
            handler.postDelayed(this, 2_000L);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Handles the notification buttons and the plain start from connect. The stop actions pass the
     * current sessionId, so the binder's session checks pass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP_CAMERA.equals(intent.getAction())) {
            binder.stopCamera(sessionId);
            // If a stop action arrives with no connection running, the service also stops itself.
            if (audio == null && !connecting) stopSelf();
        } else if (intent != null && STOP_SCREEN.equals(intent.getAction())) {
            binder.stopScreenShare(sessionId);
            if (audio == null && !connecting) stopSelf();
        } else if (intent != null && STOP.equals(intent.getAction())) {
            markLeft();
            finishConnection(
                    true, "اتصال شما از اعلان کلاس قطع شد."
            );
        } else if (audio == null && !connecting) {
            ServiceCompat.stopForeground(
                    this, ServiceCompat.STOP_FOREGROUND_REMOVE
            );
            stopSelf();
        }
        // START_NOT_STICKY means the system does not recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Does nothing before the first connect has set leaveKey.
     */
    private void markLeft() {
        if (leaveKey != null) {
            getSharedPreferences("live_class_session_requests", MODE_PRIVATE)
                    .edit().putBoolean(leaveKey, true).apply();
        }
    }

    /**
     * ui is captured and cleared before release, so exactly one listener hears the end:
     * disconnected first, then the optional failure message.
     */
    private void finishConnection(boolean left, String failureMessage) {
        LiveKitAudioSession.Listener ended = ui;
        ui = null;
        release();
        stopSelf();
        if (ended != null) {
            ended.disconnected(left);
            if (failureMessage != null) ended.failed(failureMessage);
        }
    }

    private void release() {
        // Bumped first so that any callback fired while the old session closes already fails
        // current().
        generation++;
        handler.removeCallbacks(authCheck);
        LiveKitAudioSession current = audio;
        // audio is cleared before close so callbacks during close see null. The identifiers
        // classId, sessionId, role, identity and leaveKey are kept, so closeIf and markLeft still
        // work after release.
        audio = null;
        classroom = null;
        connecting = false;
        connected = false;
        microphoneOn = false;
        speakerOn = true;
        communicationAudio = false;
        projectionType = false;
        cameraType = false;
        participants = 0;
        if (current != null) current.close();
        // Removes the ongoing notification along with the foreground state.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    }

    private void updateNotice() {
        // Creating a channel that already exists has no effect, so it is safe to do on every
        // refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(
                            CHANNEL,
                            "صدای کلاس",
                            NotificationManager.IMPORTANCE_LOW
                    )
            );
        }
        // The open and leave intents are rebuilt on each refresh; FLAG_UPDATE_CURRENT replaces the
        // earlier ones in place.
        PendingIntent open = PendingIntent.getActivity(
                this,
                NOTICE,
                reopen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        PendingIntent stop = PendingIntent.getService(
                this,
                NOTICE,
                new Intent(this, LiveClassMediaService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Text priority: screen share first, then camera sharing or private preview, then
        // connecting, then the microphone state.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this, CHANNEL
        )
                .setSmallIcon(R.drawable.ic_phone_call)
                .setContentTitle("کلاس برخط مربی")
                .setContentText(
                        projectionType
                                ? "اشتراک صفحهٔ کلاس فعال است؛ برای توقف از دکمهٔ اعلان استفاده کنید."
                                : cameraType
                                ? audio != null
                                && audio.camera() != null
                                && audio.camera().isSharing()
                                ? "تصویر دوربین شما به اشتراک گذاشته می‌شود."
                                : "دوربین روشن است؛ پیش‌نمایش خصوصی است."
                                : connecting
                                ? "در حال اتصال به کلاس…"
                                : (microphoneOn
                                ? "متصل به کلاس؛ میکروفون روشن است."
                                : "متصل به کلاس؛ میکروفون خاموش است.")
                )
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setForegroundServiceBehavior(
                        NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE
                )
                .addAction(
                        R.drawable.ic_call_end,
                        "قطع اتصال من",
                        stop
                );
        // Extra stop buttons appear only while screen sharing or the camera is active.
        if (projectionType) {
            PendingIntent stopScreen = PendingIntent.getService(
                    this,
                    3862,
                    new Intent(this, LiveClassMediaService.class)
                            .setAction(STOP_SCREEN),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            builder.addAction(
                    R.drawable.ic_live_class_screen, "توقف اشتراک صفحه", stopScreen
            );
        }
        if (cameraType) {
            PendingIntent stopCamera = PendingIntent.getService(
                    this,
                    3863,
                    new Intent(this, LiveClassMediaService.class)
                            .setAction(STOP_CAMERA),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            builder.addAction(
                    R.drawable.ic_live_class_camera_on,
                    "خاموش‌کردن دوربین",
                    stopCamera
            );
        }
        // Media playback is always declared, and each active flag adds its type; for example,
        // camera and microphone together give MEDIA_PLAYBACK | CAMERA | MICROPHONE.
        int serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        if (cameraType) {
            serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        }
        if (microphoneType) {
            serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        if (projectionType) {
            serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
        }
        // Called again on every refresh so the notification and the service types follow the
        // current flags.
        ServiceCompat.startForeground(
                this, NOTICE, builder.build(), serviceType
        );
    }

    @Override
    public void onDestroy() {
        // ui is cleared before release so the destroy teardown sends nothing to a screen.
        ui = null;
        release();
        super.onDestroy();
    }
}
