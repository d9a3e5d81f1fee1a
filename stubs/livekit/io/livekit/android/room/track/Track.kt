// Stand-in for the LiveKit Android SDK, for this project: tracks, publications and video presets (no media flows; a capture's first frame reaches its own renderers).
package io.livekit.android.room.track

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

/** Renderers are kept; only a local capture gives them a frame (an empty one). */
open class VideoTrack internal constructor(name: String) : Track(name) {
    internal val renderers = java.util.concurrent.CopyOnWriteArrayList<VideoSink>()

    fun addRenderer(renderer: VideoSink) { renderers += renderer }

    fun removeRenderer(renderer: VideoSink) { renderers -= renderer }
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

open class TrackPublication internal constructor(
    track: Track?,
    val name: String,
    val source: Track.Source,
    val dimensions: Track.Dimensions?,
    internal val sid: String,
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
) : TrackPublication(track, name, source, dimensions, "TR_" + UUID.randomUUID()) {
    override var muted: Boolean
        get() = isMuted
        set(value) = RoomServer.mute(participant.room, this, value)
}

class RemoteTrackPublication internal constructor(
    name: String,
    source: Track.Source,
    dimensions: Track.Dimensions?,
    sid: String,
) : TrackPublication(null, name, source, dimensions, sid) {
    /** Kept by no one: nothing is received. */
    fun setVideoQuality(quality: VideoQuality) {}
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
