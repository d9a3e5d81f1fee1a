// Stand-in for the LiveKit Android SDK, for this project: tracks, publications and video presets (no media flows; a capture's first frame reaches its own renderers, a remote track's renderers get a blank frame of the layer received).
package io.livekit.android.room.track

import android.os.Handler
import android.os.Looper
import io.livekit.android.room.RoomServer
import io.livekit.android.room.participant.LocalParticipant
import java.util.UUID
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

abstract class Track internal constructor(val name: String) {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, SCREEN_SHARE_AUDIO, UNKNOWN }

    data class Dimensions(val width: Int, val height: Int)

    var enabled = true

    open fun stop() {}
}

class AudioTrack internal constructor(name: String) : Track(name)

/**
 * Renderers are kept; a local capture gives them an empty frame when it starts. A remote track
 * gives a renderer a blank frame of the layer it receives when the renderer is added and when the
 * layer changes.
 */
open class VideoTrack internal constructor(name: String) : Track(name) {
    internal val renderers = java.util.concurrent.CopyOnWriteArrayList<VideoSink>()

    /** The size a remote track is received at (its publication's quality); null for a local track. */
    internal var layer: Dimensions? = null
        set(value) {
            if (field == value) return
            field = value
            renderers.forEach(::frame)
        }

    fun addRenderer(renderer: VideoSink) {
        renderers += renderer
        frame(renderer)
    }

    fun removeRenderer(renderer: VideoSink) { renderers -= renderer }

    /** As a decoder would: the frame comes one frame time (30 fps) later, on the main thread, to a renderer still added. */
    private fun frame(renderer: VideoSink) {
        val size = layer ?: return
        Handler(Looper.getMainLooper()).postDelayed({
            if (renderer in renderers) renderer.onFrame(VideoFrame(size.width, size.height))
        }, 1000L / 30)
    }
}

open class LocalVideoTrack internal constructor(name: String, options: LocalVideoTrackOptions) : VideoTrack(name) {
    var options = options
        private set

    /** The camera's first frame goes to the renderers at once. */
    fun startCapture() { renderers.forEach { it.onFrame(VideoFrame()) } }

    fun stopCapture() {}

    fun dispose() {}

    fun switchCamera(deviceId: String? = null, position: CameraPosition? = null) {
        options = options.copy(deviceId = deviceId ?: options.deviceId, position = position ?: options.position)
    }
}

class LocalScreencastVideoTrack internal constructor(name: String, options: LocalVideoTrackOptions) :
    LocalVideoTrack(name, options)

/** [layers]: the sizes of the publisher's simulcast layers below the track's own, lowest first. */
open class TrackPublication internal constructor(
    track: Track?,
    val name: String,
    val source: Track.Source,
    val dimensions: Track.Dimensions?,
    internal val sid: String,
    internal val layers: List<Track.Dimensions>,
) {
    var track: Track? = track
        internal set
    internal var isMuted = false
    open val muted: Boolean get() = isMuted
}

class LocalTrackPublication internal constructor(
    private val participant: LocalParticipant,
    track: Track,
    name: String,
    source: Track.Source,
    dimensions: Track.Dimensions?,
    layers: List<Track.Dimensions> = emptyList(),
) : TrackPublication(track, name, source, dimensions, "TR_" + UUID.randomUUID(), layers) {
    override var muted: Boolean
        get() = isMuted
        set(value) = RoomServer.mute(participant.room, this, value)
}

class RemoteTrackPublication internal constructor(
    name: String,
    source: Track.Source,
    dimensions: Track.Dimensions?,
    sid: String,
    layers: List<Track.Dimensions>,
) : TrackPublication(null, name, source, dimensions, sid, layers) {
    private var quality = VideoQuality.HIGH

    /**
     * The layer received: LOW and MEDIUM the simulcast layer of their rank, HIGH (and a rank the
     * publisher has no layer for) the track's own size.
     */
    internal val layer: Track.Dimensions?
        get() = if (quality == VideoQuality.HIGH) dimensions else layers.getOrNull(quality.ordinal) ?: dimensions

    fun setVideoQuality(quality: VideoQuality) {
        this.quality = quality
        (track as? VideoTrack)?.layer = layer
    }
}

enum class VideoQuality { LOW, MEDIUM, HIGH }

enum class CameraPosition { FRONT, BACK }

data class VideoCaptureParameter(
    val width: Int,
    val height: Int,
    val maxFps: Int,
    val adaptOutputToDimensions: Boolean = true,
)

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)

data class LocalVideoTrackOptions(
    val isScreencast: Boolean = false,
    val deviceId: String? = null,
    val position: CameraPosition? = null,
    val captureParams: VideoCaptureParameter = VideoCaptureParameter(1280, 720, 30),
)

interface VideoPreset {
    val capture: VideoCaptureParameter
    val encoding: VideoEncoding
}

data class CustomVideoPreset(override val capture: VideoCaptureParameter, override val encoding: VideoEncoding) : VideoPreset

enum class ScreenSharePresets(override val capture: VideoCaptureParameter, override val encoding: VideoEncoding) : VideoPreset {
    H720_FPS15(VideoCaptureParameter(1280, 720, 15), VideoEncoding(1_500_000, 15)),
}
