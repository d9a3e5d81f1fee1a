package com.lorsadex.fezzeh.livekit

/** A [LiveKitAudioSession.Listener] that also implements this is told when the class's room is deleted. */
interface LiveClassSessionEndedListener {
    fun sessionEnded()
}
