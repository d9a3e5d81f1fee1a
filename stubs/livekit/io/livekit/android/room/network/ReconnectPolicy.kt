// Stand-in for the LiveKit Android SDK, for this project: the reconnect policy a Room keeps (the stand-in never reconnects).
package io.livekit.android.room.network

import kotlin.time.Duration

interface ReconnectPolicy {
    fun getNextRetryDelay(context: ReconnectContext): Duration?
}

class ReconnectContext internal constructor()
