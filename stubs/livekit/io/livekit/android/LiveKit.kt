// Stand-in for the LiveKit Android SDK, for this project: entry point and options (no media, rooms in process memory).
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.webrtc.CustomVideoDecoderFactory
import livekit.org.webrtc.audio.JavaAudioDeviceModule

object LiveKit {
    fun init(appContext: Context) {}

    /** The options and overrides are accepted and unused: no media flows through the stand-in. */
    fun create(
        appContext: Context,
        options: RoomOptions = RoomOptions(),
        overrides: LiveKitOverrides = LiveKitOverrides(),
    ): Room = Room(appContext)
}

data class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val audioTrackPublishDefaults: AudioTrackPublishDefaults? = null,
)

data class LiveKitOverrides(
    val videoDecoderFactory: CustomVideoDecoderFactory? = null,
    val audioOptions: AudioOptions? = null,
)

/** The project passes null for the handler, module and processor options and a last flag by position only. */
class AudioOptions(
    val audioOutputType: AudioType? = null,
    val audioHandler: Any? = null,
    val audioDeviceModule: Any? = null,
    val javaAudioDeviceModuleCustomizer: ((builder: JavaAudioDeviceModule.Builder) -> Unit)? = null,
    val disableCommunicationModeWorkaround: Boolean = false,
    val audioProcessorOptions: Any? = null,
    val flag: Boolean = false,
)

sealed class AudioType {
    class CallAudioType : AudioType()
}

data class ConnectOptions(val autoSubscribe: Boolean = true)
