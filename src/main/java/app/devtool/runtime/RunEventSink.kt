/*
 * Bridges a blocking output reader to a suspending consumer through an unbounded channel. emit
 * never blocks, and one coroutine on the scope redacts each line and hands it on in arrival order.
 * flush queues a marker job behind the pending lines and waits for the consumer to reach it.
 */
package app.devtool.runtime

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Hands lines emitted from a non-suspending reader on to a suspending [emit], in order, on [scope];
 * every line passes through [redact] first.
 */
class RunEventSink(
    scope: CoroutineScope,
    private val redact: (ReportLine) -> ReportLine,
    private val emit: suspend (ReportLine) -> Unit,
) {
    // Holds ReportLines and flush markers, in the order they came.
    private val queue = Channel<Any>(Channel.UNLIMITED)

    init {
        // The loop ends once the channel is closed and drained, or when the scope is cancelled.
        scope.launch {
            for (item in queue) {
                // Anything that is not a ReportLine is a flush marker, completed when the consumer
                // reaches it.
                if (item is ReportLine) emit.invoke(redact(item)) else (item as CompletableJob).complete()
            }
        }
    }

    fun emit(line: ReportLine) {
        // Lines sent after close are dropped without error.
        queue.trySend(line)
    }

    /** Returns once every line emitted before it has reached [emit]. */
    suspend fun flush() {
        val reached = Job()
        // After close the marker cannot be queued, so flush returns at once without waiting.
        if (queue.trySend(reached).isSuccess) reached.join()
    }

    /** Ends the sink once the lines already emitted are handed on. */
    fun close() {
        queue.close()
    }
}
