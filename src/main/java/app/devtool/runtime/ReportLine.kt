/*
 * Value types for a run's streamed output: each line with its optional script line, a flow's final
 * exit code and duration, and the driver's running count of finished flows.
 */
package app.devtool.runtime

/** One line of a run's output, with the script line it belongs to when known. */
data class ReportLine(
    val id: String,
    val line: String,
    val sourceLine: Int? = null,
    val endsSourceLine: Boolean = false,
)

data class RunResult(val flowName: String, val exitCode: Int, val durationMs: Long, val coverageDir: String?)

/** The driver's progress: [completed] flows so far, the last one [flowId] with [status]. */
data class DriverProgress(val completed: Int, val flowId: String, val status: String)
