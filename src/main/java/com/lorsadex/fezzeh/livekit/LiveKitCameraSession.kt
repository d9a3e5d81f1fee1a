/*
 * Drives one local camera track for a LiveKit room through a preview-then-share cycle, with all
 * state changed on the main thread. preview creates or reuses a track and waits for a first frame,
 * share publishes or unmutes it, and stop hands the track to retire, which either mutes and parks
 * a published track for later reuse or releases it fully. An epoch counter, bumped by every new
 * operation and by stop, lets a finishing coroutine tell whether it still owns the busy state. A
 * room-event collector started in init stops the camera on disconnect, lost permission, unpublish,
 * or an active screen share. Listeners are notified through emit, which goes silent once the
 * session is closed.
 */
package com.lorsadex.fezzeh.livekit

import android.content.Context
import android.util.Log
import com.google.gson.JsonParser
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.video.CameraCapturerUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.collect
import livekit.org.webrtc.VideoSink

class LiveKitCameraSession(
    internal val room: Room,
    private val context: Context
) {
    data class Choice(val id: String, val label: String, val front: Boolean)
    interface FailureListener { fun failed(message: String) }
    fun interface Listener { fun changed() }

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the event collector, and
     * Main.immediate keeps every state change on the main thread, so no locking is used.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Operations capture their own epoch value; a mismatch later means stop or a newer operation
     * has taken over.
     */
    private var epoch = 0L
    private var operation: Job? = null
    private var listener: Listener? = null
    private var stageListener: Listener? = null
    private var serviceListener: Listener? = null
    private var failureListener: FailureListener? = null
    private var screenLocked = false
    /**
     * A track whose camera publication is muted and whose capture is stopped but which stays
     * published; preview reuses it, and unpublish or close release it.
     */
    internal var parked: LocalVideoTrack? = null
    internal var closed = false

    /**
     * Counts an unmuted local screen share, or an unmuted screen share from a remote participant
     * whose metadata classRole is 2 or 3. Missing or malformed metadata makes the parse throw or
     * give null, and that participant is ignored.
     */
    fun isScreenActive(): Boolean {
        if (room.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE)?.muted == false) return true
        return room.remoteParticipants.values.any { participant ->
            val role = try {
                JsonParser.parseString(participant.metadata ?: "")
                    .asJsonObject.get("classRole")?.asInt
            } catch (e: Exception) {
                null
            }
            (role == 2 || role == 3) && participant.getTrackPublication(Track.Source.SCREEN_SHARE)?.muted == false
        }
    }

    /**
     * When a screen share is active and a track or operation exists, stop runs and emits itself;
     * otherwise listeners hear only when the lock flag actually flipped, so repeated events with
     * no change stay quiet.
     */
    internal fun refreshScreenLock() {
        val locked = isScreenActive()
        val changed = locked != screenLocked
        screenLocked = locked
        if (locked && (track != null || isBusy || isSharing)) stop()
        else if (changed) emit()
    }

    init {
        scope.launch {
            room.events.events.collect { event ->
                if (closed) return@collect
                when (event) {
                    is RoomEvent.Disconnected -> stop()
                    is RoomEvent.ParticipantPermissionsChanged -> {
                        if (!canPublishCamera()) stop()
                        refreshScreenLock()
                    }
                    is RoomEvent.TrackPublished,
                    is RoomEvent.TrackSubscribed,
                    is RoomEvent.TrackUnsubscribed,
                    is RoomEvent.TrackMuted,
                    is RoomEvent.TrackUnmuted,
                    is RoomEvent.ParticipantDisconnected,
                    is RoomEvent.ParticipantMetadataChanged,
                    is RoomEvent.Connected -> refreshScreenLock()
                    is RoomEvent.TrackUnpublished -> {
                        val removed = event.publication.track
                        // Identity comparison is used so that only the exact track this session
                        // holds triggers a stop.
                        if (removed != null && removed === track) stop()
                        refreshScreenLock()
                        // A parked track that gets unpublished can no longer be reused, so it is
                        // disposed here.
                        if (removed != null && removed === parked) {
                            parked = null
                            release(removed as LocalVideoTrack)
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    var track: LocalVideoTrack? = null
        private set
    var isBusy: Boolean = false; private set
    var isReady: Boolean = false; private set
    var isSharing: Boolean = false; private set
    var isFront: Boolean = false; private set
    var error: String? = null; private set

    /**
     * Null permissions count as not allowed. An empty canPublishSources list is treated as no
     * source restriction.
     */
    fun canPublishCamera(): Boolean {
        val permissions = room.localParticipant.permissions ?: return false
        return !closed && !isScreenActive() && room.state == Room.State.CONNECTED && permissions.canPublish &&
            (permissions.canPublishSources.isEmpty() || permissions.canPublishSources.contains(Track.Source.CAMERA))
    }

    /**
     * Gives at most one front and one back entry, falling back to the first device under a generic
     * label; with no devices the result is empty.
     */
    fun choices(): Array<Choice> {
        if (closed) return emptyArray()
        val enumerator = CameraCapturerUtils.createCameraEnumerator(context)
        val names = enumerator.deviceNames
        val list = mutableListOf<Choice>()
        names.firstOrNull { enumerator.isFrontFacing(it) }?.let { list += Choice(it, "دوربین جلو", true) }
        names.firstOrNull { enumerator.isBackFacing(it) }?.let { list += Choice(it, "دوربین عقب", false) }
        if (list.isEmpty()) names.firstOrNull()?.let { list += Choice(it, "دوربین", false) }
        return list.toTypedArray()
    }

    /**
     * Each setter calls the new listener once right away so it can sync to the current state.
     */
    fun setListener(next: Listener?) { listener = next; next?.changed() }
    fun setServiceListener(next: Listener?) { serviceListener = next; next?.changed() }
    fun setStageListener(next: Listener?) { stageListener = next; next?.changed() }
    fun setFailureListener(next: FailureListener?) { failureListener = next }

    /**
     * Returns false synchronously when publishing is not allowed, an operation is running, or the
     * id is not among choices. Otherwise the previous state is stopped and a fresh epoch is
     * claimed; for example epoch 4 becomes 5 in stop and 6 here, so local is 6.
     */
    fun preview(id: String): Boolean {
        if (!canPublishCamera() || isBusy) return false
        val choice = choices().firstOrNull { it.id == id } ?: return false
        stop(); val local = ++epoch; error = null; isBusy = true; isFront = choice.front; emit()
        operation = scope.launch {
            var created: LocalVideoTrack? = null
            var renderer: VideoSink? = null
            var ready = false
            try {
                // A parked track that is still the published camera is reused instead of creating a new one.
                val existing = parked
                val retained = existing?.takeIf {
                    room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track === it
                }
                // A reused track is kept muted while it is previewed; a parked track that is no
                // longer the camera publication is released instead.
                if (existing != null && retained != null) {
                    room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.muted = true
                } else if (existing != null) release(existing)
                // New tracks capture at 640x360 and 15 fps.
                val target = retained ?: room.localParticipant.createVideoTrack(
                    name = "class-camera",
                    options = LocalVideoTrackOptions(
                        deviceId = choice.id,
                        position = if (choice.front) CameraPosition.FRONT else CameraPosition.BACK,
                        captureParams = VideoCaptureParameter(640, 360, 15, true)
                    )
                )
                // Recorded so the finally block can detach the renderer and clean up whichever
                // track this run used.
                created = target
                parked = null
                track = target
                val frame = CompletableDeferred<Unit>()
                // Frames count only once the track reports the chosen device; completing the
                // deferred again is a no-op.
                renderer = VideoSink { _ ->
                    if (target.options.deviceId == choice.id) frame.complete(Unit)
                }
                target.addRenderer(renderer)
                emit()
                target.startCapture()
                // A reused track may still be on another device, so it is switched to the chosen
                // one.
                if (target.options.deviceId != choice.id) target.switchCamera(choice.id)
                // The preview is ready once the first frame from the chosen camera arrives.
                withTimeout(12_000L) { frame.await() }
                // After the wait, the run must still own the epoch and the track; otherwise the
                // thrown exception takes the generic failure path.
                if (!closed && epoch == local && track === target && canPublishCamera()) isReady = true
                else throw IllegalStateException("Check failed.")
                ready = true
            } catch (e: TimeoutCancellationException) {
                fail("تصویری از دوربین دریافت نشد؛ دوربین را دوباره انتخاب کنید.")
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                fail("دوربین باز نشد؛ دسترسی دوربین و استفاده‌نکردن برنامهٔ دیگر از آن را بررسی کنید.")
            } finally {
                if (renderer != null && created != null) try { created.removeRenderer(renderer) } catch (e: Exception) {}
                // On failure the track is dropped only if it is still the current one, since stop
                // may already have retired it.
                if (!ready && created != null && track === created) {
                    track = null; isReady = false; if (!closed) stageListener?.changed()
                    retire(created); emit()
                }
                // Busy is cleared only by the run that still owns the epoch, so a cancelled run
                // cannot clear a newer run's busy flag.
                if (epoch == local) { isBusy = false; operation = null; emit() }
            }
        }
        return true
    }

    /**
     * Needs a ready preview and no operation in progress. The current track is captured up front
     * so later checks can detect replacement.
     */
    fun share(): Boolean {
        val current = track ?: return false
        if (!canPublishCamera() || !isReady || isBusy || isSharing) return false
        val local = ++epoch; isBusy = true; error = null; emit()
        operation = scope.launch {
            try {
                // A muted publication of the same track is simply unmuted.
                val parkedPublication = room.localParticipant.getTrackPublication(Track.Source.CAMERA)
                // If the camera publication already carries this track, as with a reused parked
                // track, unmuting replaces a full publish.
                val published = if (parkedPublication?.track == current) {
                    parkedPublication.muted = false; true
                } else withTimeout(20_000L) {
                // Publishing is limited to 20 seconds at 350 kbps and 15 fps under the camera
                // source.
                room.localParticipant.publishVideoTrack(
                    current,
                    VideoTrackPublishOptions(
                        "class-camera",
                        VideoEncoding(350_000, 15),
                        false,
                        source = Track.Source.CAMERA
                    )
                )
                }
                // Any lost ownership or permission after publishing is turned into a failure that
                // discards the track.
                if (!published || closed || epoch != local || track !== current || !canPublishCamera()) throw IllegalStateException("Check failed.")
                isSharing = true
            } catch (e: TimeoutCancellationException) {
                discard(current); fail("زمان اشتراک دوربین تمام شد؛ دوباره پیش‌نمایش را آماده کنید.")
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                discard(current); fail("تصویر دوربین به اشتراک گذاشته نشد؛ دوباره پیش‌نمایش را آماده کنید.")
            } finally {
                if (epoch == local) { isBusy = false; operation = null; emit() }
            }
        }
        return true
    }

    /**
     * Does nothing if the track has already been replaced or cleared.
     */
    private fun discard(current: LocalVideoTrack) {
        if (track !== current) return
        track = null; isReady = false; isSharing = false; if (!closed) stageListener?.changed()
        retire(current)
        emit()
    }

    /**
     * A track that is published while the room is connected is muted, stopped and parked for
     * reuse; if that throws, or the track is not the camera publication, it is released fully.
     */
    private fun retire(current: LocalVideoTrack) {
        val published = room.localParticipant.getTrackPublication(Track.Source.CAMERA)
        if (room.state == Room.State.CONNECTED && published?.track == current) {
            try {
                published.muted = true
                current.stop()
                parked = current
                Log.i("LiveClassMedia", "camera-stopped publication=muted capture=stopped")
                return
            } catch (t: Exception) {
                Log.w("LiveClassMedia", "camera-stop-failed cause=${t.javaClass.simpleName}")
            }
        }
        release(current)
    }

    /**
     * Each step has its own try so a failure in one still lets the later steps run.
     */
    internal fun release(current: LocalVideoTrack) {
        try { room.localParticipant.unpublishTrack(current, false) } catch (e: Exception) {}
        try { current.stopCapture() } catch (e: Exception) {}
        try { current.stop() } catch (e: Exception) {}
        try { current.dispose() } catch (e: Exception) {}
    }

    /**
     * Leaves a shared camera running; only an unshared preview is stopped.
     */
    fun cancelPreview() { if (!isSharing) stop() }

    fun stop() {
        // The epoch is bumped before cancelling so the cancelled coroutine's finally sees a
        // mismatch and leaves the busy flag alone.
        epoch++
        val running = operation
        operation = null
        running?.cancel()
        val current = track
        track = null
        isReady = false
        isSharing = false
        isBusy = false
        if (!closed) stageListener?.changed()
        if (current != null) retire(current)
        emit()
    }

    /**
     * A failure after close is not reported or stored.
     */
    private fun fail(message: String) {
        if (closed) return
        error = message
        failureListener?.failed(message)
    }
    private fun emit() { if (!closed) { stageListener?.changed(); serviceListener?.changed(); listener?.changed() } }

    /**
     * stop runs before closed is set so listeners receive one final update; the scope is then
     * cancelled and any parked track is released fully.
     */
    fun close() {
        if (closed) return
        stop()
        closed = true
        listener = null
        stageListener = null
        serviceListener = null
        failureListener = null
        scope.cancel()
        val existing = parked
        parked = null
        if (existing != null) release(existing)
    }
}
