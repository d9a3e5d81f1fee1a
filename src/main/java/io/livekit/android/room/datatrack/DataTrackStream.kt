/*
 * Wraps a native data track stream and exposes its frames both by pulling with next and as a Flow.
 * One shared producer calls next until it returns null, and wraps the results in Started, Frame
 * and Ended markers. It runs while any collector subscribes and replays the last item to new
 * collectors. Calling close sets a flag that ends every collected flow, cancels the producer's
 * scope, and then closes the native stream if it can be closed.
 */
package io.livekit.android.room.datatrack

import io.livekit.android.util.CloseableCoroutineScope
import io.livekit.ffi.DataTrackStreamInterface
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.withIndex

class DataTrackStream(
    private val impl: io.livekit.ffi.DataTrackStreamInterface,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : AutoCloseable {
    /**
     * This scope runs the shared producer, so closing it stops any drain in progress.
     */
    private val coroutineScope = CloseableCoroutineScope(dispatcher + SupervisorJob())

    private val closed = MutableStateFlow(false)

    private sealed interface DrainItem {
        object Started : DrainItem

        class Frame(
            val frame: DataTrackFrame,
        ) : DrainItem

        object Ended : DrainItem
    }

    private val drainItems =
        flow {
            // Started takes index 0 for the first collector, so its real frames start at index 1
            // and are not dropped by the replay check.
            emit(DrainItem.Started)

            // The loop ends at the first null from next.
            var frame = next()
            while (frame != null) {
                emit(DrainItem.Frame(frame))
                frame = next()
            }

            // Ended becomes a null downstream, which stops collectors through takeWhile.
            emit(DrainItem.Ended)
        }.shareIn(
            scope = coroutineScope,
            started = SharingStarted.WhileSubscribed(),
            replay = 1,
        )

    /**
     * A [DataTrackStream] emits frames via [next].
     * This flow emits frames until the stream ends or is closed.
     */
    val flow: Flow<DataTrackFrame> =
        merge(
            drainItems.withIndex().transform<IndexedValue<DrainItem>, DataTrackFrame?> { (index, item) ->
                when (item) {
                    is DrainItem.Started -> Unit
                    // A frame replayed from the cache to a late collector is skipped.
                    is DrainItem.Frame -> if (index > 0) emit(item.frame)
                    is DrainItem.Ended -> emit(null)
                }
            },
            closed
                .filter { it }
                .map {
                    null // If closed before the stream ends, simply emit nulls to end the flow without eagerly retrieving next frame.
                },
        )
            .takeWhile { item -> item != null }
            .filterNotNull()

    /**
     * Each call takes one frame from the same native stream the flow drains, so a frame read here
     * is not seen by the flow collectors.
     */
    suspend fun next(): DataTrackFrame? {
        return impl.next()?.let {
            DataTrackFrame(it)
        }
    }

    override fun close() {
        // Setting the flag first ends active collectors through the merged null before the
        // producer's scope is cancelled.
        closed.value = true
        coroutineScope.close()

        if (impl is AutoCloseable) {
            impl.close()
        }
    }
}
