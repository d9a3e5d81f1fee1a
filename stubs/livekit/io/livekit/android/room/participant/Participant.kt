// Stand-in for the LiveKit Android SDK, for this project: participants, their permissions and publish options.
package io.livekit.android.room.participant

import android.content.Intent
import io.livekit.android.room.Room
import io.livekit.android.room.RoomServer
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.LocalScreencastVideoTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoPreset
import java.util.concurrent.CopyOnWriteArrayList

/** Fields are set by the token on connect and by the server's updates. */
open class Participant internal constructor() {
    @JvmInline value class Identity(val value: String)

    @JvmInline value class Sid(val value: String)

    var identity: Identity? = null
        internal set
    var sid: Sid = Sid("")
        internal set
    var name: String? = null
        internal set
    var metadata: String? = null
        internal set
    var permissions: ParticipantPermission? = null
        internal set
    internal val publications = CopyOnWriteArrayList<TrackPublication>()

    open fun getTrackPublication(source: Track.Source): TrackPublication? = publications.firstOrNull { it.source == source }
}

class RemoteParticipant internal constructor() : Participant()

class LocalParticipant internal constructor(internal val room: Room) : Participant() {
    override fun getTrackPublication(source: Track.Source): LocalTrackPublication? =
        super.getTrackPublication(source) as LocalTrackPublication?

    /** Publishes a microphone track the first time, then mutes and unmutes it. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        if (enabled && !canPublish(Track.Source.MICROPHONE)) return false
        val publication = getTrackPublication(Track.Source.MICROPHONE)
        if (publication != null) publication.muted = !enabled
        else if (enabled) RoomServer.publish(room, LocalTrackPublication(this, AudioTrack("microphone"), "microphone", Track.Source.MICROPHONE, null))
        return true
    }

    fun createVideoTrack(name: String = "", options: LocalVideoTrackOptions = LocalVideoTrackOptions()) =
        LocalVideoTrack(name, options)

    /** No projection is started, so [onStop] is never called. */
    fun createScreencastTrack(
        name: String = "",
        mediaProjectionPermissionResultData: Intent,
        videoTrackOptions: LocalVideoTrackOptions = LocalVideoTrackOptions(isScreencast = true),
        onStop: (Track) -> Unit,
    ) = LocalScreencastVideoTrack(name, videoTrackOptions)

    suspend fun publishVideoTrack(track: LocalVideoTrack, options: VideoTrackPublishOptions = VideoTrackPublishOptions()): Boolean {
        val source = options.source ?: Track.Source.CAMERA
        if (!canPublish(source)) return false
        val capture = track.options.captureParams
        // With simulcast on and no layers given, the publication gets no layers here. The SDK
        // falls back to its default simulcast presets.
        val layers = if (options.simulcast) options.simulcastLayers.orEmpty().map { Track.Dimensions(it.capture.width, it.capture.height) } else emptyList()
        RoomServer.publish(
            room,
            LocalTrackPublication(this, track, options.name ?: track.name, source, Track.Dimensions(capture.width, capture.height), layers),
        )
        return true
    }

    fun unpublishTrack(track: Track, stopOnUnpublish: Boolean = true) {
        publicationOf(track)?.let { RoomServer.unpublish(room, it) }
        if (stopOnUnpublish) track.stop()
    }

    private fun publicationOf(track: Track) = publications.firstOrNull { it.track === track } as LocalTrackPublication?

    /** As the server would: connected, allowed to publish, and the source among the allowed ones (none listed = all). */
    private fun canPublish(source: Track.Source): Boolean {
        val permission = permissions ?: return false
        return room.state == Room.State.CONNECTED && permission.canPublish &&
            (permission.canPublishSources.isEmpty() || source in permission.canPublishSources)
    }
}

/**
 * Holds four of the SDK's fields. The SDK's class has more, such as hidden and recorder.
 */
data class ParticipantPermission(
    val canPublish: Boolean,
    val canSubscribe: Boolean,
    val canPublishData: Boolean,
    val canPublishSources: List<Track.Source>,
)

data class AudioTrackPublishDefaults(val audioBitrate: Int?, val dtx: Boolean, val red: Boolean)

data class VideoTrackPublishOptions(
    val name: String? = null,
    val videoEncoding: VideoEncoding? = null,
    val simulcast: Boolean = true,
    val source: Track.Source? = null,
    val simulcastLayers: List<VideoPreset>? = null,
)
