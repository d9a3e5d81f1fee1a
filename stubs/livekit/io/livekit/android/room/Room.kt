// Stand-in for the LiveKit Android SDK, for this project: a Room is one client's connection to a room held in process memory.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.network.ReconnectPolicy
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import livekit.org.webrtc.RTCStatsReport

/** The media server's own participant (RoomServer's playback worker) is made without a context: it has no audio routes. */
class Room internal constructor(context: Context?) {
    enum class State { CONNECTED, DISCONNECTED }

    internal val stateFlow = MutableStateFlow(State.DISCONNECTED)
    val state: State get() = stateFlow.value

    private val eventFlow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = Int.MAX_VALUE)
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = eventFlow
    }

    val localParticipant = LocalParticipant(this)
    internal val remotes = ConcurrentHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> get() = remotes

    /** Kept only: the stand-in never loses its connection, so it never reconnects. */
    var reconnectPolicy: ReconnectPolicy? = null

    val audioSwitchHandler: AudioSwitchHandler? = context?.let(::AudioSwitchHandler)

    /** The server-side room this client is in, while connected. */
    internal var key: String? = null
    internal var autoSubscribe = true

    /** Throws, after emitting [RoomEvent.FailedToConnect], when the token is refused. */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        RoomServer.join(this, url, token, options)
        audioSwitchHandler?.start()
    }

    fun disconnect() {
        RoomServer.leave(this, DisconnectReason.CLIENT_INITIATED)
    }

    fun release() = disconnect()

    /** No audio plays, so there is nothing to mute. */
    fun setSpeakerMute(muted: Boolean) {}

    fun initVideoRenderer(renderer: TextureViewRenderer) {}

    /** There is no peer connection: the report is empty. */
    fun getPublisherRTCStats(callback: (RTCStatsReport) -> Unit) = callback(RTCStatsReport(emptyMap()))

    fun getSubscriberRTCStats(callback: (RTCStatsReport) -> Unit) = callback(RTCStatsReport(emptyMap()))

    internal fun emit(event: RoomEvent) {
        eventFlow.tryEmit(event)
    }
}
