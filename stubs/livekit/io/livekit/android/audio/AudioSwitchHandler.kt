// Stand-in for the LiveKit Android SDK, for this project: the room's audio routes, over the real com.twilio:audioswitch.
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioDeviceChangeListener
import com.twilio.audioswitch.AudioSwitch
import java.util.concurrent.CopyOnWriteArrayList

/** Started when its room connects and stopped when it disconnects. */
class AudioSwitchHandler(private val context: Context) {
    private val listeners = CopyOnWriteArrayList<AudioDeviceChangeListener>()
    private var audioSwitch: AudioSwitch? = null

    fun registerAudioDeviceChangeListener(listener: AudioDeviceChangeListener) {
        listeners += listener
    }

    fun unregisterAudioDeviceChangeListener(listener: AudioDeviceChangeListener) {
        listeners -= listener
    }

    fun selectDevice(audioDevice: AudioDevice?) {
        audioSwitch?.selectDevice(audioDevice)
    }

    internal fun start() {
        if (audioSwitch != null) return
        audioSwitch = AudioSwitch(context).also {
            it.start { devices, selected -> listeners.forEach { listener -> listener(devices, selected) } }
            it.activate()
        }
    }

    internal fun stop() {
        audioSwitch?.stop()
        audioSwitch = null
    }
}
