// Stand-in for the LiveKit Android SDK's WebRTC (livekit.org.webrtc), for this project: the audio device module's builder type.
package livekit.org.webrtc.audio

class JavaAudioDeviceModule private constructor() {
    /** Handed to AudioOptions' customizer, which the stand-in never calls: there is no audio device module. */
    class Builder private constructor() {
        fun setUseStereoInput(useStereoInput: Boolean): Builder = this
    }
}
