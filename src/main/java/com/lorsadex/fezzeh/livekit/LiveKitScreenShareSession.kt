/*
 * Publishes this client's screen into a LiveKit room and decides what a viewer should see there.
 * Room events, camera-session stage changes and attaching a listener all lead to refreshTrack. It
 * either hands a remote presenter's screen track to the Listener or builds a camera grid for the
 * grid consumer. start launches a coroutine that captures, publishes and checks a screencast
 * track, while stop and the epoch counter void any start still in flight. Receive quality goes
 * through set, confirm or roll back, and close must come last because it cancels the coroutine
 * scope.
 */
package com.lorsadex.fezzeh.livekit

import android.content.Context
import android.content.Intent
import com.google.gson.JsonParser
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.LocalScreencastVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoQuality
import io.livekit.android.room.track.VideoTrack
import java.util.concurrent.CancellationException
import java.util.function.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * All mutable state is touched from the main dispatcher, since the scope is bound to
 * Dispatchers.Main.immediate and every listener is called from there.
 */
class LiveKitScreenShareSession(
    private val room: Room,
    context: Context,
) {
    /**
     * One tile of the camera grid. For the local tile, mirror follows the front camera and
     * privatePreview is true while the camera session is not sharing.
     */
    data class CameraView(
        val identity: String,
        val owner: String,
        val track: VideoTrack?,
        val mirror: Boolean,
        val privatePreview: Boolean,
        val classRole: Int,
    )

    interface ServiceListener {
        fun stateChanged(sharing: Boolean, busy: Boolean)
    }

    interface Listener {
        fun trackChanged(track: VideoTrack?, owner: String?)
        fun stateChanged(sharing: Boolean, busy: Boolean)
        fun failed(message: String)
    }

    /**
     * SupervisorJob keeps a failed start coroutine from cancelling the room event collector that
     * shares this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var serviceListener: ServiceListener? = null
    private var listener: Listener? = null
    private var gridListener: Consumer<List<CameraView>>? = null
    private var camera: LiveKitCameraSession? = null
    private var local: LocalScreencastVideoTrack? = null
    private var startJob: Job? = null
    private val capture: VideoCaptureParameter
    /**
     * Bumped by each start and each stop. A start coroutine compares it with its own attempt
     * number, so cleanup from a superseded start leaves newer state alone.
     */
    private var epoch = 0L
    private var closed = false
    var isBusy = false
        private set
    var isSharing = false
        private set
    var receiveQuality = LiveClassScreenQuality.DEFAULT
        private set
    var confirmedReceiveQuality = LiveClassScreenQuality.DEFAULT
        private set
    /**
     * Kept so that a listener attached later still receives the most recent failure. A new start
     * clears it.
     */
    private var lastError: String? = null

    init {
        val metrics = context.resources.displayMetrics
        // Capture parameters are fixed once, from the display size at construction time.
        capture = LiveClassScreenQuality.capture(metrics.widthPixels, metrics.heightPixels)
        scope.launch {
            // Collection runs until close cancels the scope. The closed check drops events that
            // are already in flight.
            room.events.collect {
                if (closed) return@collect
                when (it) {
                    is RoomEvent.Disconnected -> {
                        stop()
                        refreshTrack()
                    }
                    is RoomEvent.TrackUnpublished -> {
                        // Only an unpublish of this client's own current screencast ends local
                        // sharing. Other unpublishes just refresh the view.
                        if (it.publication.track === local && local != null) stop()
                        refreshTrack()
                    }
                    is RoomEvent.TrackPublished,
                    is RoomEvent.TrackSubscriptionFailed,
                    is RoomEvent.TrackSubscribed,
                    is RoomEvent.TrackUnsubscribed,
                    is RoomEvent.TrackMuted,
                    is RoomEvent.TrackUnmuted,
                    is RoomEvent.ParticipantDisconnected,
                    is RoomEvent.ParticipantMetadataChanged,
                    is RoomEvent.ParticipantPermissionsChanged,
                    is RoomEvent.Connected -> refreshTrack()
                    else -> Unit
                }
            }
        }
    }

    fun setCameraGridListener(next: Consumer<List<CameraView>>?) {
        gridListener = next
    }

    private fun grids(views: List<CameraView>) {
        gridListener?.accept(views)
    }

    fun setCameraSession(next: LiveKitCameraSession?) {
        camera?.setStageListener(null)
        camera = next
        // The previous session's stage listener is detached first, so only the current camera
        // session can trigger refreshTrack.
        next?.setStageListener { refreshTrack() }
    }

    fun isLocalFrontCamera(value: VideoTrack?): Boolean =
        value != null && camera?.track === value && camera?.isFront == true

    fun isCameraTrack(value: VideoTrack?): Boolean {
        if (value == null) return false
        if (camera?.track === value) return true
        // A remote track counts only when its owner's metadata passes cameraMember and it is the
        // exact CAMERA-source track object.
        return room.remoteParticipants.values.any { participant ->
            cameraMember(participant.metadata) &&
                participant.getTrackPublication(Track.Source.CAMERA)?.track === value
        }
    }

    fun isFilePlaybackTrack(value: VideoTrack?): Boolean =
        value != null && room.remoteParticipants.values.any {
            // Identities starting with file_ are treated as file playback. Only their SCREEN_SHARE
            // track is matched, by reference.
            it.identity?.value?.startsWith("file_") == true &&
                it.getTrackPublication(Track.Source.SCREEN_SHARE)?.track === value
        }

    fun isFilePlaybackActive(): Boolean =
        room.remoteParticipants.values.any {
            it.identity?.value?.startsWith("file_") == true &&
                presenter(it.metadata) &&
                it.getTrackPublication(Track.Source.SCREEN_SHARE)?.muted == false
        }

    /**
     * Any participant passing the presenter metadata check with an unmuted screen publication
     * counts, file playback participants included.
     */
    fun isAnotherScreenActive(): Boolean =
        room.remoteParticipants.values.any {
            presenter(it.metadata) &&
                it.getTrackPublication(Track.Source.SCREEN_SHARE)?.muted == false
        }

    private fun yieldToOtherScreen(): Boolean {
        // This only matters while this client is starting or sharing; otherwise nothing needs to
        // yield.
        if (closed || (!isBusy && !isSharing)) return false
        val remote = room.remoteParticipants.values.filter {
            presenter(it.metadata) &&
                it.getTrackPublication(Track.Source.SCREEN_SHARE)?.muted == false
        }
        if (remote.isEmpty()) return false
        val localActive = room.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE)
            ?.muted == false
        // The sid stands in when there is no identity, matching how the rest of the code orders
        // participants.
        val localId = room.localParticipant.identity?.value ?: room.localParticipant.sid.value
        // When both sides are publishing, the participant with the smallest identity keeps the screen.
        val localWins = localActive &&
            remote.none { (it.identity?.value ?: it.sid.value) < localId }
        if (localWins) return false
        // stop runs before fail, so the listener sees the state drop to not sharing before it
        // receives the busy message.
        stop()
        fail(SCREEN_BUSY_MESSAGE)
        return true
    }

    fun canPublishScreen(): Boolean {
        val permissions = room.localParticipant.permissions ?: return false
        return !closed &&
            room.state == Room.State.CONNECTED &&
        permissions.canPublish &&
            (
                permissions.canPublishSources.isEmpty() ||
                    Track.Source.SCREEN_SHARE in permissions.canPublishSources
            )
    }

    fun setServiceListener(next: ServiceListener?) {
        serviceListener = next
        next?.stateChanged(isSharing, isBusy)
    }

    fun setListener(next: Listener?) {
        // Detaching the UI while a chosen quality is still unconfirmed reverts to the last
        // confirmed value, so no unconfirmed request stays in place.
        if (next == null && receiveQuality != confirmedReceiveQuality) {
            rollbackReceiveQuality()
        }
        listener = next
        if (next != null) {
            // A new listener gets the current state, the current track or grid, and any stored
            // error, in that order.
            next.stateChanged(isSharing, isBusy)
            refreshTrack()
            lastError?.let(next::failed)
        }
    }

    fun initRenderer(renderer: TextureViewRenderer) {
        room.initVideoRenderer(renderer)
    }

    /**
     * First step of set, confirm or roll back. It records the pending value and applies it to
     * every presenter's screen publication, in identity order. It returns false without changing
     * anything if closed, invalid or not connected.
     */
    fun setReceiveQuality(value: Int): Boolean {
        if (closed || !LiveClassScreenQuality.valid(value) || room.state != Room.State.CONNECTED) {
            return false
        }
        receiveQuality = value
        room.remoteParticipants.values.sortedBy { it.identity?.value ?: it.sid.value }.forEach { participant ->
            if (presenter(participant.metadata)) {
                participant.getTrackPublication(Track.Source.SCREEN_SHARE)
                    ?.let(::applyReceiveQuality)
            }
        }
        return true
    }

    fun confirmReceiveQuality(value: Int): Boolean {
        if (closed || room.state != Room.State.CONNECTED) return false
        // Only the value that is still pending can be confirmed. A stale confirmation for an older
        // choice is rejected.
        if (!LiveClassScreenQuality.valid(value) || receiveQuality != value) return false
        confirmedReceiveQuality = value
        return true
    }

    fun rollbackReceiveQuality(): Boolean {
        if (closed) return false
        // receiveQuality is restored even if reapplying then fails because the room is not
        // connected.
        receiveQuality = confirmedReceiveQuality
        return setReceiveQuality(receiveQuality)
    }

    fun expectedReceiveShortEdge(track: VideoTrack?): Int =
        availableReceiveShortEdge(track, receiveQuality)

    /**
     * Returns the short edge of the picture to expect for a track at a given quality level, or 0
     * when the track or its dimensions are unknown.
     */
    fun availableReceiveShortEdge(track: VideoTrack?, value: Int): Int {
        if (closed || track == null || !LiveClassScreenQuality.valid(value)) return 0
        if (isCameraTrack(track)) {
            // Camera tracks always report a fixed 360, whatever quality level is asked for.
            return 360
        }
        val (participant, publication) = room.remoteParticipants.values
            .sortedBy { it.identity?.value ?: it.sid.value }
            .asSequence()
            .filter { presenter(it.metadata) }
            .mapNotNull { participant ->
                participant.getTrackPublication(Track.Source.SCREEN_SHARE)
                    ?.let { participant to it }
            }
            .firstOrNull { (_, publication) -> publication.track === track }
            ?: return 0
        val dimensions = publication.dimensions ?: return 0
        // File playback is received at its own resolution.
        if (participant.identity?.value?.startsWith("file_") == true) {
            // Example: a 1920x1080 file track returns 1080, whatever the quality value.
            return minOf(dimensions.width, dimensions.height)
        }
        return LiveClassScreenQuality.expectedShortEdge(value, dimensions.width, dimensions.height)
    }

    private fun applyReceiveQuality(publication: TrackPublication) {
        val remote = publication as? RemoteTrackPublication ?: return
        // Publications named class-file-video are always requested at HIGH, bypassing the viewer's
        // chosen level.
        if (remote.name == "class-file-video") {
            remote.setVideoQuality(VideoQuality.HIGH)
            return
        }
        // Missing dimensions are passed as 0 by 0, which leaves the choice of layer to
        // LiveClassScreenQuality.requestedQuality.
        remote.setVideoQuality(
            LiveClassScreenQuality.requestedQuality(
                receiveQuality,
                publication.dimensions?.width ?: 0,
                publication.dimensions?.height ?: 0,
            ),
        )
    }

    /**
     * Returning true only means an attempt was launched. The outcome arrives later through
     * stateChanged and failed.
     */
    fun start(consent: Intent): Boolean {
        if (!canPublishScreen() || isBusy || isSharing) return false
        if (isAnotherScreenActive()) {
            fail(SCREEN_BUSY_MESSAGE)
            return false
        }
        // The attempt number lets the finally block tell whether stop or a newer start has taken
        // over since this launch.
        val attempt = ++epoch
        isBusy = true
        lastError = null
        emitState()
        startJob = scope.launch {
            var pending: LocalScreencastVideoTrack? = null
            var success = false
            try {
                // Checked again inside the coroutine and after capture begins, because another
                // presenter may appear between launch and publishing.
                if (isAnotherScreenActive()) {
                    fail(SCREEN_BUSY_MESSAGE)
                    return@launch
                }
                val track = room.localParticipant.createScreencastTrack(
                    "class-screen",
                    consent,
                    LocalVideoTrackOptions(isScreencast = true, captureParams = capture),
                ) { ended -> scope.launch { if (local === ended) stop() } }
                pending = track
                // local is set before publishing so that stop or a TrackUnpublished event during
                // publishing can find and release this track.
                local = track
                track.startCapture()
                if (isAnotherScreenActive()) {
                    fail(SCREEN_BUSY_MESSAGE)
                    return@launch
                }
                val published = withTimeout(20_000L) {
                    room.localParticipant.publishVideoTrack(
                        track,
                        VideoTrackPublishOptions(
                            name = "class-screen",
                            videoEncoding = LiveClassScreenQuality.encoding(capture),
                            source = Track.Source.SCREEN_SHARE,
                            simulcast = true,
                            simulcastLayers = LiveClassScreenQuality.layers(capture),
                        ),
                    )
                }
                // Any failed check, such as a stop bumping the epoch during publishing, throws
                // IllegalStateException. The generic Exception handler then reports it and the
                // finally block releases the track.
                if (!published || local !== track || closed || epoch != attempt ||
                    room.state != Room.State.CONNECTED
                ) {
                    error("Check failed.")
                }
                isSharing = true
                success = true
            } catch (_: TimeoutCancellationException) {
                fail("زمان شروع اشتراک صفحه تمام شد؛ دوباره دکمهٔ اشتراک را بزنید.")
            } catch (exception: CancellationException) {
                // Real cancellation, from stop or close, is rethrown so the coroutine ends quietly
                // without a failure message.
                throw exception
            } catch (exception: Exception) {
                fail("اشتراک صفحه شروع نشد؛ دوباره اجازهٔ اشتراک را تأیید کنید.")
            } finally {
                if (!success) {
                    pending?.let {
                        // Released only if this track is still the current one. If stop already
                        // took it, stop has already released it.
                        if (local === it) {
                            local = null
                            release(it)
                        }
                    }
                }
                // A stale attempt skips this, because stop has already reset the flags and emitted
                // state.
                if (epoch == attempt) {
                    startJob = null
                    isBusy = false
                    if (!success) isSharing = false
                    emitState()
                    refreshTrack()
                }
            }
        }
        return true
    }

    private fun release(track: LocalScreencastVideoTrack) {
        // Each teardown step is guarded separately, so a failing step still lets the later steps
        // run.
        try { room.localParticipant.unpublishTrack(track, false) } catch (_: Exception) {}
        try { track.stopCapture() } catch (_: Exception) {}
        try { track.stop() } catch (_: Exception) {}
        try { track.dispose() } catch (_: Exception) {}
    }

    fun stop() {
        // Bumping the epoch before cancelling makes the cancelled start's finally block see a
        // newer epoch and leave the flags to this method.
        epoch++
        val job = startJob
        startJob = null
        job?.cancel()
        val track = local
        local = null
        track?.let(::release)
        isSharing = false
        isBusy = false
        emitState()
        refreshTrack()
    }

    private fun emitState() {
        // After close, no listener is notified, even if a late coroutine step gets here.
        if (closed) return
        serviceListener?.stateChanged(isSharing, isBusy)
        listener?.stateChanged(isSharing, isBusy)
    }

    private fun fail(message: String) {
        if (closed) return
        lastError = message
        listener?.failed(message)
    }

    private fun presenter(metadata: String?) = try {
        // Missing metadata parses as an empty object. Only a numeric classRole of 2 or 3 counts,
        // so a string "2" is rejected.
        val role = JsonParser.parseString(metadata ?: "{}").asJsonObject["classRole"]
        role != null && role.isJsonPrimitive && role.asJsonPrimitive.isNumber &&
            role.asString in setOf("2", "3")
    } catch (_: Exception) {
        false
    }

    private fun cameraMember(metadata: String?) = try {
        // Any integer-convertible classRole of 1, 2 or 3 counts. Missing or unparsable metadata
        // gives false through the catch.
        val role = JsonParser.parseString(metadata ?: "")
            .asJsonObject["classRole"]?.asInt
        role == 1 || role == 2 || role == 3
    } catch (_: Exception) {
        false
    }

    /**
     * Picks the single view to show, in priority order: a remote presenter's screen track, then an
     * owner name only if the screen is unmuted but has no track yet, then a camera grid.
     */
    internal fun refreshTrack() {
        // Yielding runs even with no listener attached, so a conflicting local share is stopped in
        // every case.
        if (yieldToOtherScreen()) return
        val current = listener ?: return
        // While this client is starting or sharing, viewers get neither a screen nor a grid.
        if (closed || room.state != Room.State.CONNECTED || isSharing || isBusy) {
            grids(emptyList())
            current.trackChanged(null, null)
            return
        }
        // Presenters are tried in identity order, so the lowest identity with an unmuted video
        // screen track is shown.
        val screen = room.remoteParticipants.values
            .sortedBy { it.identity?.value ?: it.sid.value }
            .asSequence()
            .filter { presenter(it.metadata) }
            .mapNotNull { participant ->
                participant.getTrackPublication(Track.Source.SCREEN_SHARE)
                    ?.takeUnless { it.muted }
                    ?.let { participant to it }
            }
            .firstOrNull { (_, publication) -> publication.track is VideoTrack }
        if (screen != null) {
            val (participant, publication) = screen
            val track = publication.track as? VideoTrack ?: return
            grids(emptyList())
            // Receive quality is reapplied each time the screen is shown, which also covers newly
            // subscribed publications.
            applyReceiveQuality(publication)
            // Owner names are cut to 500 characters before being passed on.
            current.trackChanged(track, participant.name?.take(500).orEmpty())
            return
        }
        // A presenter is sharing but its track has not arrived yet.
        val anyPresenter = room.remoteParticipants.values
            .sortedBy { it.identity?.value ?: it.sid.value }
            .firstOrNull { participant ->
                presenter(participant.metadata) &&
                    participant.getTrackPublication(Track.Source.SCREEN_SHARE)
                        ?.muted == false
            }
        if (anyPresenter != null) {
            grids(emptyList())
            current.trackChanged(null, anyPresenter.name?.take(500).orEmpty())
            return
        }

        val visible = mutableListOf<CameraView>()
        camera?.track?.let { track ->
            val role = try {
                // A missing or unreadable local role falls back to 1.
                JsonParser.parseString(room.localParticipant.metadata ?: "")
                    .asJsonObject["classRole"].asInt
            } catch (_: Exception) {
                1
            }
            val item = CameraView(
                room.localParticipant.identity?.value ?: "local",
                room.localParticipant.name?.take(500) ?: "شما",
                track,
                camera?.isFront == true,
                camera?.isSharing != true,
                role,
            )
            // While the camera is not shared, only the local preview is shown, without any remote
            // tiles.
            if (item.privatePreview) {
                grids(listOf(item))
                current.trackChanged(null, null)
                return
            }
            visible += item
        }
        room.remoteParticipants.values
            .sortedBy { it.identity?.value ?: it.sid.value }
            .forEach { participant ->
                if (!cameraMember(participant.metadata)) return@forEach
                val publication = participant.getTrackPublication(Track.Source.CAMERA)
                    ?.takeUnless { it.muted } ?: return@forEach
                (publication as? RemoteTrackPublication)
                    ?.setVideoQuality(VideoQuality.HIGH)
                val role = try {
                    JsonParser.parseString(participant.metadata ?: "")
                        .asJsonObject["classRole"].asInt
                } catch (_: Exception) {
                    1
                }
                visible += CameraView(
                    participant.identity?.value ?: participant.sid.value,
                    participant.name?.take(500).orEmpty(),
                    publication.track as? VideoTrack,
                    false,
                    false,
                    role,
                )
            }
        // The final grid is ordered by identity, which places the local tile among the remote ones
        // by its identity.
        grids(visible.sortedBy { it.identity })
        current.trackChanged(null, null)
    }

    fun close() {
        if (closed) return
        // The UI is cleared while the listeners are still attached, and they are then detached.
        grids(emptyList())
        gridListener = null
        listener?.trackChanged(null, null)
        listener = null
        camera?.setStageListener(null)
        camera = null
        // stop runs before closed is set, so the service listener still gets the final not-sharing
        // state before being dropped.
        stop()
        serviceListener = null
        closed = true
        // Cancelling the scope ends the room event collector and any start coroutine left running.
        scope.cancel()
    }

    companion object {
        const val SCREEN_BUSY_MESSAGE =
            "اشتراک صفحهٔ دیگری فعال است؛ ابتدا باید آن اشتراک متوقف شود."
    }
}
