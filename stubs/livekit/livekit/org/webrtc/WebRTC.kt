// Stand-in for the LiveKit Android SDK's WebRTC (livekit.org.webrtc), for this project: the types its code names; no media.
package livekit.org.webrtc

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

/** Blank: a local capture's start (LocalVideoTrack.startCapture) makes it with no size, a remote track at its layer's size. */
class VideoFrame internal constructor(val rotatedWidth: Int = 0, val rotatedHeight: Int = 0)

class RendererCommon private constructor() {
    enum class ScalingType { SCALE_ASPECT_FIT }
}

interface EglBase {
    interface Context
}

interface CameraEnumerator {
    val deviceNames: Array<String>

    fun isFrontFacing(deviceName: String): Boolean

    fun isBackFacing(deviceName: String): Boolean
}

class RTCStats(val type: String, val members: Map<String, Any>)

class RTCStatsReport(val statsMap: Map<String, RTCStats>)
