/*
 * Manages one LiveKit voice-and-video room connection for a classroom screen and reports its
 * progress through the Listener. connect() creates the Room, attaches screen-share and camera
 * sessions, and starts coroutines that watch room events and wait for CONNECTED; once connected,
 * it hands a classroom channel to the listener. Microphone changes go through one tracked Job and
 * an epoch counter, so that mute, permission loss or close cancels any pending enable. Every
 * coroutine checks the closed flag and whether the Room is still the same instance before it acts,
 * because close() clears that state first and then cancels the scope.
 */
package com.lorsadex.fezzeh.livekit

import android.content.Context
import com.lorsadex.fezzeh.BuildConfig
import com.lorsadex.fezzeh.Utility.AppAuthSession
import com.lorsadex.fezzeh.Utility.BugReporter
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.network.ReconnectContext
import io.livekit.android.room.network.ReconnectPolicy
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.track.Track
import io.livekit.android.util.flow
import io.livekit.android.webrtc.CustomVideoDecoderFactory
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first

/**
 * Owns the LiveKit [Room] for the lifetime of a classroom screen, together with its screen share, camera and
 * classroom channel.
 */
class LiveKitAudioSession(context: Context, private val listener: Listener) {
    private val app = context.applicationContext
    /**
     * SupervisorJob keeps a failing child from cancelling the other coroutines, and Main.immediate
     * runs a launch made on the main thread straight away until its first suspension. close()
     * cancels this scope, which ends every coroutine started here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Null before connect() and after close(). Coroutines capture the Room they started with and
     * compare it by identity with this field to detect that the room has been closed.
     */
    internal var room: Room? = null
    private var screen: LiveKitScreenShareSession? = null
    private var camera: LiveKitCameraSession? = null
    private var classroom: LiveKitClassroomChannel? = null
    /**
     * Last microphone state confirmed by the SDK or forced off locally.
     */
    private var microphoneEnabled = false
    private var microphoneJob: Job? = null
    /**
     * Each off-switch and each enable request increments this counter. A pending enable only
     * applies its result if the value it captured is still current.
     */
    private var microphoneEpoch = 0L
    /**
     * Set once by close() and never reset, so an instance cannot connect again after it has been
     * closed.
     */
    internal var closed = false
    /**
     * Kept even when there is no room, so connect() can apply it to the room it creates.
     */
    private var speakerEnabled = true

    fun isSpeakerEnabled(): Boolean = speakerEnabled

    /**
     * True only while the current room reports CONNECTED. It is false before connect(), after
     * close() and after a disconnect.
     */
    val isCommunicationAudio: Boolean get() = room?.state == Room.State.CONNECTED

    /**
     * Returns false if the session is closed or the SDK throws. In those cases speakerEnabled is
     * left unchanged and the listener is not told about playback. With no room yet, only the
     * stored flag changes, and connect() applies it later.
     */
    fun setSpeakerEnabled(enabled: Boolean): Boolean {
        if (closed) return false
        return try {
            room?.setSpeakerMute(!enabled)
            speakerEnabled = enabled
            listener.playbackChanged(enabled, isCommunicationAudio)
            true
        } catch (_: RuntimeException) {
            listener.failed("تغییر پخش صدای کلاس انجام نشد؛ دوباره تلاش کنید.")
            false
        }
    }

    /**
     * Reports the cause chain of a failed connect, connect timeout or room creation. Cancellations other than
     * timeouts are not reported.
     */
    private fun logConnectionFailure(stage: String, error: Throwable?) {
        // Follows the cause links from the error, keeping at most six. For example, an error with
        // one cause gives two entries, and names becomes "OuterName > InnerName".
        val chain = generateSequence(error) { it.cause }.take(6).toList()
        val names = chain.joinToString(" > ") { it.javaClass.simpleName }
        if (closed || error == null || (stage != "connect" && stage != "connect-timeout" && stage != "create")) return
        if (error is CancellationException && error !is TimeoutCancellationException) return
        val report = buildString {
            append("LIVECLASS_CONNECT_FAILED handled=true ")
            append("stage=$stage causes=$names\n")
            append("appVersion=${BuildConfig.VERSION_NAME}\n")
            append("utcMillis=${System.currentTimeMillis()}\n")
            append("state=${room?.state}\n")
            chain.forEachIndexed { index, cause ->
                append("cause[$index]=${cause.javaClass.name}\n")
                cause.stackTrace.take(8).forEach { append("at $it\n") }
            }
        }
        // The report is sent only if the auth generation captured here is still current when the
        // reporter checks it.
        val generation = AppAuthSession.generation()
        BugReporter.reportRealtime(
            app,
            "LiveClassConnect",
            IllegalStateException(report)
        ) { AppAuthSession.isCurrent(generation) }
    }

    fun connect(url: String, token: String) {
        // Only one connect() attempt is made per instance. Later calls are ignored once a room
        // exists or the session is closed.
        if (closed || room != null) return
        try {
            LiveKit.init(app)
            // Defaults for the audio tracks this client publishes.
            val remoteAudio = AudioTrackPublishDefaults(32_000, true, true)
            val roomOptions = RoomOptions(
                adaptiveStream = false,
                dynacast = true,
                audioTrackPublishDefaults = remoteAudio
            )
            // Video decoder factory configured with the VP8 and VP9 codec list.
            val decoders = CustomVideoDecoderFactory(null, forceSWCodecs = listOf("VP8", "VP9"))
            // CallAudioType makes audio output use the call/communication path, and the customizer
            // sets microphone input to mono.
            val overrides = LiveKitOverrides(
                videoDecoderFactory = decoders,
                audioOptions = AudioOptions(
                    audioOutputType = AudioType.CallAudioType(),
                    null,
                    null,
                    javaAudioDeviceModuleCustomizer = { builder -> builder.setUseStereoInput(false) },
                    false,
                    null,
                    true
                )
            )
            val currentRoom = LiveKit.create(app, roomOptions, overrides)
            // The room is stored before connecting, so close() can disconnect and release it even
            // while the connect is still pending.
            room = currentRoom
            currentRoom.setSpeakerMute(!speakerEnabled)
            screen = LiveKitScreenShareSession(currentRoom, app)
            // The camera session is also given to the screen-share session, so both work on the
            // same camera object.
            camera = LiveKitCameraSession(currentRoom, app).also { screen?.setCameraSession(it) }
            // Returning no delay disables the SDK's automatic reconnection.
            currentRoom.reconnectPolicy = object : ReconnectPolicy {
                override fun getNextRetryDelay(context: ReconnectContext): Duration? = null
            }

            scope.launch {
                // Events from a room that has been closed or replaced are ignored.
                currentRoom.events.collect { event ->
                    if (closed || room !== currentRoom) return@collect
                    when (event) {
                        is RoomEvent.ParticipantPermissionsChanged -> {
                            // Microphone publish can be revoked server-side at any moment; drop the local
                            // capture immediately.
                            if (!canPublishMicrophone()) forceMicrophoneOff(currentRoom)
                        }
                        is RoomEvent.FailedToConnect -> logConnectionFailure("sdk-connect", event.error)
                        is RoomEvent.Disconnected -> {
                            // Playback is reported as no longer on the communication path whatever
                            // the reason for the disconnect.
                            listener.playbackChanged(speakerEnabled, false)
                            logConnectionFailure("disconnected-${event.reason}", event.error)
                            // A deleted room means the whole class ended.
                            if (event.reason == DisconnectReason.ROOM_DELETED &&
                                listener is LiveClassSessionEndedListener
                            ) {
                                listener.sessionEnded()
                                return@collect
                            }
                            // Removal, duplicate identity and room deletion are reported as
                            // terminal. ROOM_DELETED only arrives here when the listener does not
                            // implement LiveClassSessionEndedListener.
                            listener.disconnected(
                                terminal = event.reason == DisconnectReason.ROOM_DELETED ||
                                    event.reason == DisconnectReason.PARTICIPANT_REMOVED ||
                                    event.reason == DisconnectReason.DUPLICATE_IDENTITY
                            )
                        }
                        else -> Unit
                    }
                }
            }

            scope.launch {
                try {
                    // The 30 s limit covers both the connect call and the wait for the CONNECTED
                    // state.
                    withTimeout(CONNECT_TIMEOUT_MILLIS) {
                        currentRoom.connect(url, token, ConnectOptions(autoSubscribe = true))
                        // Wait until the room reports CONNECTED.
                        currentRoom::state.flow.first { it == Room.State.CONNECTED }
                    }
                    // close() may have run while this coroutine was suspended, so the room is
                    // checked again before the listener is notified.
                    if (closed || room !== currentRoom) return@launch
                    listener.playbackChanged(speakerEnabled, true)
                    listener.connected(currentRoom.localParticipant.identity?.value)
                    // Logs connection diagnostics three times, five seconds apart, while the room stays connected.
                    scope.launch {
                        // Checks run at about 5, 10 and 15 seconds after connecting. The loop
                        // stops at the first check where the room is no longer current or
                        // connected.
                        repeat(3) {
                            delay(5_000)
                            if (closed || room !== currentRoom ||
                                currentRoom.state != Room.State.CONNECTED
                            ) return@launch
                            LiveKitConnectionDiagnostics.log(currentRoom) {
                                !closed && room === currentRoom
                            }
                        }
                    }
                    if (closed || room !== currentRoom) return@launch
                    // The channel is kept so that close() can close it, and it is also passed to
                    // listener.classroomReady.
                    classroom = LiveKitClassroomChannel(currentRoom).also(listener::classroomReady)
                } catch (error: TimeoutCancellationException) {
                    // TimeoutCancellationException is a subclass of CancellationException, so it
                    // has to be caught before the general cancellation branch that rethrows.
                    if (!closed) logConnectionFailure("connect-timeout", error)
                    if (!closed) listener.failed("زمان اتصال کلاس تمام شد؛ دوباره تلاش کنید.")
                } catch (error: CancellationException) {
                    // Other cancellations come from close() cancelling the scope. They are
                    // rethrown without reporting anything.
                    throw error
                } catch (error: Exception) {
                    if (!closed) logConnectionFailure("connect", error)
                    if (!closed) listener.failed("اتصال صوت کلاس برقرار نشد؛ دوباره ورود به کلاس را بزنید.")
                }
            }
        } catch (error: Exception) {
            // Catches failures that happen while the room and its sessions are being set up,
            // before any coroutine has started.
            if (!closed) logConnectionFailure("create", error)
            if (!closed) listener.failed("راه\u200cاندازی صوت کلاس انجام نشد.")
        }
    }

    /**
     * Example: if canPublish is true and canPublishSources is [CAMERA], the result is false. If
     * the list is empty, the result is true, provided the session is not closed and the room is
     * CONNECTED.
     */
    fun canPublishMicrophone(): Boolean {
        val currentRoom = room ?: return false
        val permission = currentRoom.localParticipant.permissions ?: return false
        // Microphone publish authority only exists while this exact room is live. Checking it here makes
        // close/disconnect/participant-left eliminate any delayed microphone-button action.
        // Empty canPublishSources means all sources are permitted by this participant grant.
        return !closed && currentRoom.state == Room.State.CONNECTED && permission.canPublish &&
            (permission.canPublishSources.isEmpty() || permission.canPublishSources.contains(Track.Source.MICROPHONE))
    }

    fun revokeMicrophone() {
        val currentRoom = room ?: return
        // Does nothing if there is no room or the session is closed.
        if (!closed) forceMicrophoneOff(currentRoom)
    }

    private fun forceMicrophoneOff(currentRoom: Room) {
        // The epoch is incremented and the pending job cancelled first, so an enable that is still
        // in progress cannot apply its result after this point.
        microphoneEpoch++
        microphoneJob?.cancel()
        microphoneEnabled = false
        try {
            // The local track is disabled at once, so capture stops before the asynchronous SDK
            // call finishes.
            currentRoom.localParticipant.getTrackPublication(Track.Source.MICROPHONE)?.track
                ?.enabled = false
        } catch (_: RuntimeException) {
            // Normal server revocation still proceeds to SDK publication cleanup.
        }
        // The listener hears that the microphone is off straight away, without waiting for the SDK
        // call.
        listener.microphoneChanged(false)
        // This job becomes the tracked microphone job. While it runs, setMicrophoneEnabled(true)
        // reports that a change is already in progress.
        microphoneJob = scope.launch {
            try {
                currentRoom.localParticipant.setMicrophoneEnabled(false)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Ignored; close() still disconnects and releases the room.
            }
        }
    }

    fun setMicrophoneEnabled(enabled: Boolean) {
        val currentRoom = room ?: return
        if (closed) return
        if (!enabled) {
            // Turning off disables the local track at once; the SDK call runs afterwards.
            forceMicrophoneOff(currentRoom)
            return
        }
        // Only one microphone change runs at a time. A request made while one is active fails
        // instead of being queued.
        if (microphoneJob?.isActive == true) {
            listener.failed("تغییر میکروفون در حال انجام است؛ یک لحظه دیگر دوباره تلاش کنید.")
            return
        }
        if (!canPublishMicrophone()) {
            listener.failed("دسترسی میکروفون هنوز تأیید نشده یا گرفته شده است.")
            return
        }
        // Example: this enable takes epoch 4. If the user mutes before the job resumes, the epoch
        // becomes 5, and the checks below (4 != 5) stop the enable from taking effect.
        val epoch = ++microphoneEpoch
        microphoneJob = scope.launch {
            try {
                // A suspended publish state change must still be current when it resumes; mute/leave/close
                // increments the epoch immediately, so delayed enable cannot recreate a live microphone.
                if (closed || room !== currentRoom || epoch != microphoneEpoch) return@launch
                // The result of this call tells whether the publish state actually changed.
                val changed = currentRoom.localParticipant.setMicrophoneEnabled(enabled)
                if (changed) {
                    if (!closed && room === currentRoom && epoch == microphoneEpoch) {
                        // Permission may have been revoked while publishing was in progress. If
                        // so, the microphone is switched off again and not reported as on.
                        if (enabled && !canPublishMicrophone()) forceMicrophoneOff(currentRoom)
                        else {
                            microphoneEnabled = enabled
                            listener.microphoneChanged(enabled)
                        }
                    }
                } else if (!closed && epoch == microphoneEpoch) {
                    listener.failed("تغییر وضعیت میکروفون انجام نشد.")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Errors that are not cancellations are reported only if no later microphone
                // action has taken over.
                if (!closed && epoch == microphoneEpoch) {
                    listener.failed("دسترسی یا ارسال صدای میکروفون تأیید نشد.")
                }
            }
        }
    }

    fun screenShare(): LiveKitScreenShareSession? = screen

    /** The caller's outbound camera, or null before connect and after close. */
    fun camera(): LiveKitCameraSession? = camera

    /**
     * Calling close() more than once has no effect. Setting closed and clearing room before any
     * teardown makes every suspended coroutine's check fail when it resumes.
     */
    fun close() {
        if (closed) return
        closed = true
        // Invalidate locally first, then disconnect and release the room.
        val currentRoom = room
        room = null
        screen?.close().also { screen = null }
        camera?.close().also { camera = null }
        classroom?.close().also { classroom = null }
        // The scope is cancelled before disconnecting, so the event collector does not forward
        // this intentional disconnect to the listener.
        scope.cancel()
        // Each step swallows its own exception, so release still runs when disconnect throws.
        try { currentRoom?.disconnect() } catch (_: Exception) {}
        try { currentRoom?.release() } catch (_: Exception) {}
    }

    /**
     * Callbacks made from this session's coroutines arrive on the main dispatcher. Callbacks made
     * directly from a public method run on the caller's thread.
     */
    interface Listener {
        fun connected(identity: String?)
        fun disconnected(terminal: Boolean)
        fun failed(message: String)
        fun participantsChanged(count: Int)
        fun playbackChanged(enabled: Boolean, communication: Boolean)
        fun microphoneChanged(enabled: Boolean)
        fun classroomReady(channel: LiveKitClassroomChannel)
    }

    private companion object {
        // Upper bound for connecting and reaching the CONNECTED state.
        private const val CONNECT_TIMEOUT_MILLIS = 30_000L
    }
}
