// Stand-in for the LiveKit Android SDK, for this project: the decoder factory option (nothing is decoded).
package io.livekit.android.webrtc

import livekit.org.webrtc.EglBase

open class CustomVideoDecoderFactory(
    val sharedContext: EglBase.Context?,
    val forceSWCodec: Boolean = false,
    val forceSWCodecs: List<String> = listOf("VP9"),
)
