/*
 * Runs one LiveKit room for a call-style audio session. connect builds the room, joins, turns on
 * the microphone and reports the outcome through Listener, while the room's audio switch handler
 * feeds device lists into audioRoutes on the main thread. close tears everything down once. After
 * that, the closed flag stops coroutine callbacks from reaching the listener, and the instance
 * cannot connect again.
 */
package com.lorsadex.fezzeh.livekit

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.collect

class AnsweringAudioSession(
  context: Context,
  private val listener: Listener,
) {
  data class AudioRoutes(
    val devices: List<AudioDevice>,
    val selected: AudioDevice?,
  )

  interface Listener {
    fun connected()
    fun disconnected()
    fun failed()
    fun routesChanged()
  }

  private val app = context.applicationContext
  /**
   * SupervisorJob keeps one failed child from cancelling the other. Cancelling this scope in close
   * stops both the event collector and any connection attempt still running.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private var room: Room? = null
  private var closed = false
  private var audioSwitch: AudioSwitchHandler? = null
  var audioRoutes: AudioRoutes? = null
    private set
  /**
   * The device list is copied, and the update is posted to Main. The closed check runs when the
   * posted block executes, so a change queued before close is dropped.
   */
  private val routeChanges = { devices: List<AudioDevice>, selected: AudioDevice? ->
    val routes = AudioRoutes(devices.toList(), selected)
    scope.launch(Dispatchers.Main) {
      if (!closed) {
        audioRoutes = routes
        listener.routesChanged()
      }
    }
    Unit
  }

  fun selectAudioDevice(device: AudioDevice) {
    // This does nothing until the first route report arrives, and it ignores devices that are not
    // in the last reported list.
    if (closed || audioRoutes?.devices?.contains(device) != true) return
    audioSwitch?.selectDevice(device)
  }

  fun connect(url: String, token: String) {
    // Only one room is ever created per instance, and later calls are ignored.
    if (closed || room != null) return
    try {
      LiveKit.init(app)
      val nextRoom =
        LiveKit.create(
          appContext = app,
          options =
            RoomOptions(
              audioTrackPublishDefaults =
                AudioTrackPublishDefaults(audioBitrate = 32_000, dtx = true, red = true),
            ),
          overrides = LiveKitOverrides(
            audioOptions = AudioOptions(
              AudioType.CallAudioType(), null, null, null, false, null, true,
            ),
          ),
        )
      room = nextRoom
      // If the room has no audio switch handler, audioRoutes stays null and selectAudioDevice has
      // no effect.
      audioSwitch = nextRoom.audioSwitchHandler
        ?.also { it.registerAudioDeviceChangeListener(routeChanges) }
      scope.launch {
        nextRoom.events.events.collect { event ->
          if (!closed && event is RoomEvent.Disconnected) listener.disconnected()
        }
      }
      scope.launch {
        try {
          // The 30 s limit covers both joining and enabling the microphone. A timeout throws a
          // CancellationException while closed is still false, so it is reported as failed.
          withTimeout(30_000) {
            nextRoom.connect(url, token)
            nextRoom.localParticipant.setMicrophoneEnabled(true)
          }
          if (!closed) listener.connected()
        } catch (connectionError: Exception) {
          // Cancellation caused by close() is expected and not a failure.
          if (connectionError is CancellationException && closed) return@launch
          if (!closed) listener.failed()
          // Any failure also tears the session down, so a new instance is needed to retry.
          close()
        }
      }
    } catch (connectionError: Exception) {
      // This catches errors thrown synchronously by init or create, before any coroutine has
      // started.
      listener.failed()
      close()
    }
  }

  fun close() {
    if (closed) return
    closed = true
    audioSwitch?.unregisterAudioDeviceChangeListener(routeChanges)
    audioSwitch = null
    audioRoutes = null
    val currentRoom = room
    // The room is cleared before disconnecting, and the finally block still releases it and
    // cancels the scope if disconnect throws.
    room = null
    try {
      currentRoom?.disconnect()
    } finally {
      currentRoom?.release()
      scope.cancel()
    }
  }
}
