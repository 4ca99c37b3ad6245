/*
 * Models the run events the driver reports: flows starting and finishing, items started and
 * settled across attempts, units ending, and watchers firing. Every kind carries its run id and a
 * name. The device serial is nullable because not every event names one. DriverHost counts
 * FlowCompleted events for progress, and WatcherEvents builds WatcherHit.
 */
package app.devtool.runtime

/** A run event parsed from the driver's output; [runId] is the run it belongs to, [name] the flow, item or unit. */
sealed interface LogEvent {
    val runId: String
    val name: String

    data class FlowStarted(override val runId: String, override val name: String, val deviceSerial: String?) : LogEvent

    /**
     * The only kind DriverHost turns into a DriverProgress update.
     */
    data class FlowCompleted(
        override val runId: String,
        override val name: String,
        val status: String,
        val deviceSerial: String?,
        val durationMs: Long?,
    ) : LogEvent

    data class ItemStarted(
        override val runId: String,
        override val name: String,
        val attempt: Int,
        val maxAttempts: Int,
        val deviceSerial: String?,
        val timestampEpochMs: Long?,
    ) : LogEvent

    data class ItemOutcome(
        override val runId: String,
        override val name: String,
        val status: String,
        val attempts: Int,
        val deviceSerial: String?,
        val timestampEpochMs: Long?,
    ) : LogEvent

    data class UnitOutcome(
        override val runId: String,
        override val name: String,
        val status: String,
        val continued: Boolean,
        val deviceSerial: String?,
    ) : LogEvent

    /**
     * WatcherEvents fills watcher with the word watcher when the event names none.
     */
    data class WatcherHit(
        override val runId: String,
        override val name: String,
        val watcher: String,
        val action: String?,
        val deviceSerial: String?,
    ) : LogEvent
}
