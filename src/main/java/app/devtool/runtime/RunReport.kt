/*
 * Data shapes for a finished run's report, plus RunSummary, which reads the lines of events.jsonl.
 * Only flow.started and flow.completed events count. Each completed flow becomes a FlowResult, and
 * the run's FlowMetadata is built from all flow events, with the earliest value of each field
 * winning.
 */
package app.devtool.runtime

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.io.File

/** Errors sort first, then warnings, then the rest. */
enum class ArtifactKind { ERROR, WARNING, NORMAL }

data class ArtifactFile(val file: File, val relativePath: String, val kind: ArtifactKind)

data class FlowResult(val name: String, val status: String, val sourcePath: String)

data class FlowMetadata(
    val flowId: String? = null,
    val flowName: String? = null,
    val deviceSerial: String? = null,
    val status: String? = null,
    val durationMs: Long? = null,
)

data class RunReport(
    val runPath: String,
    val artifacts: List<ArtifactFile>,
    val allText: String,
    val results: List<FlowResult>,
    val metadata: FlowMetadata,
)

data class RunStatus(val status: String, val durationMs: Long?)

/** What a run's `events.jsonl` says: a result per finished flow, and the run's flow metadata (null when none is said). */
class RunSummary(val results: List<FlowResult>, val metadata: FlowMetadata?) {
    companion object {
        fun parse(lines: List<String>): RunSummary {
            // Blank lines, non-JSON lines and JSON values other than objects are skipped rather
            // than failing the parse.
            val flowEvents = lines.mapNotNull { runCatching { RunPatterns.json.parseToJsonElement(it).jsonObject }.getOrNull() }
                .filter { it.text("type") == "flow.started" || it.text("type") == "flow.completed" }
            // For example, {"type":"flow.completed","flowName":"login","status":"PASSED"} gives
            // FlowResult("Flow login", "COMPLETED", ""). Without flowName the flowId is used, then
            // unknown. Other statuses pass through unchanged, and a missing status becomes empty.
            val results = flowEvents.filter { it.text("type") == "flow.completed" }.map { flow ->
                val status = flow.text("status").orEmpty()
                FlowResult(
                    "Flow ${flow.text("flowName") ?: flow.text("flowId") ?: "unknown"}",
                    if (status == "PASSED") "COMPLETED" else status,
                    flow.text("sourcePath").orEmpty(),
                )
            }
            // The first event that says a field decides it.
            val metadata = flowEvents.fold(null as FlowMetadata?) { meta, event ->
                val m = meta ?: FlowMetadata()
                // Stays null when there are no flow events. Otherwise, a field left null by
                // earlier events takes this event's value.
                m.copy(
                    flowId = m.flowId ?: event.text("flowId"),
                    flowName = m.flowName ?: event.text("flowName"),
                    deviceSerial = m.deviceSerial ?: event.text("deviceSerial"),
                    status = m.status ?: event.text("status"),
                    durationMs = m.durationMs ?: event["durationMs"]?.jsonPrimitive?.longOrNull,
                )
            }
            return RunSummary(results, metadata)
        }

        /**
         * A missing key, a nested object or array, or a JSON null all read as null.
         */
        private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    }
}
