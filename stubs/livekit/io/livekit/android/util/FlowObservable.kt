// Stand-in for the LiveKit Android SDK, for this project: `room::state.flow`.
package io.livekit.android.util

import io.livekit.android.room.Room
import kotlin.jvm.internal.CallableReference
import kotlin.reflect.KProperty0
import kotlinx.coroutines.flow.StateFlow

/** Only Room.state is observed by the project, so only it has a flow. */
@Suppress("UNCHECKED_CAST")
val <T> KProperty0<T>.flow: StateFlow<T>
    get() {
        val room = (this as? CallableReference)?.boundReceiver as? Room
        check(room != null && name == "state") { "the stand-in has a flow only for Room.state" }
        return room.stateFlow as StateFlow<T>
    }
