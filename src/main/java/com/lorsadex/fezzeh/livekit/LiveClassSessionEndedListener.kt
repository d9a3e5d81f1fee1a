package com.lorsadex.fezzeh.livekit

/** A [LiveKitAudioSession.Listener] that is also told when the class's room is deleted. */
interface LiveClassSessionEndedListener : LiveKitAudioSession.Listener {
    fun sessionEnded()
}
