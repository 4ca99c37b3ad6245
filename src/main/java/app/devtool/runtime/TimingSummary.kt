/*
 * Collects command and flow durations from driver events and reports the slowest commands. Each
 * event is passed to onEvent with its flow id before slowCommandReport is called. Completed
 * commands go into a list, and their positive phases feed running per-phase sums. Completed flows
 * add to per-flow sums. The report keeps commands at or above the threshold, writes a JSON summary
 * when an output directory is given, and returns a few text lines.
 */
package app.devtool.runtime

import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * A command counts as slow at this duration or more, so 1500 passes and 1499 does not.
 */
internal const val SLOW_COMMAND_THRESHOLD_MS = 1500L

class TimingSummary {
    private val commands = ArrayList<CommandTiming>()
    /**
     * A flow id reported twice adds both durations; both maps keep first-seen order.
     */
    private val flowTotals = linkedMapOf<String, Long>()
    private val phaseTotals = linkedMapOf<String, Long>()

    fun onEvent(event: JsonObject, flowId: String) {
        // Events of any other type, or with no type, are ignored.
        when (event["type"]?.jsonPrimitive?.content) {
            "command.completed" -> recordCommand(event, flowId)
            "flow.completed" -> event.longField("durationMs")
                ?.let { flowTotals[flowId] = (flowTotals[flowId] ?: 0L) + it }
        }
    }

    private fun recordCommand(event: JsonObject, flowId: String) {
        // A command without a parsable durationMs is dropped entirely, so its phases are not
        // summed either.
        val durationMs = event.longField("durationMs") ?: return
        val phases = event.phases()
        phases.forEach { (phase, valueMs) ->
            phaseTotals[phase] = (phaseTotals[phase] ?: 0L) + valueMs
        }
        // A missing commandId falls back to "command", and a missing attempt falls back to 1.
        commands.add(
            CommandTiming(
                flowId = flowId,
                commandId = event["commandId"]?.jsonPrimitive?.content ?: "command",
                commandType = event["commandType"]?.jsonPrimitive?.content,
                sourceLine = event.longField("sourceLine"),
                sourceText = event["sourceText"]?.jsonPrimitive?.content,
                durationMs = durationMs,
                attempt = event.longField("attempt")?.toInt() ?: 1,
                phases = phases,
            )
        )
    }

    fun slowCommandReport(outputDir: String?): List<String> {
        if (commands.isEmpty()) return emptyList()

        // The ten slowest are kept, longest first; the JSON gets all ten and the text shows five.
        val slow = commands
            .filter { it.durationMs >= SLOW_COMMAND_THRESHOLD_MS }
            .sortedByDescending { it.durationMs }
            .take(10)

        // The file is written even when no command is slow, as long as one was recorded, so the
        // totals still reach disk.
        outputDir?.let { dir ->
            File(dir)
                .resolve("timing-summary.json")
                .apply { parentFile?.mkdirs() }
                .writeText(summaryToJson(slow).toString())
        }

        if (slow.isEmpty()) return emptyList()

        return buildList {
            add("── ⏱ Slowest commands ──")
            slow.take(5).forEach { command ->
                add(formatLine(command))
            }
        }
    }

    private fun summaryToJson(slow: List<CommandTiming>): JsonObject = buildJsonObject {
        put("schemaVersion", 1)
        put("slowCommandThresholdMs", SLOW_COMMAND_THRESHOLD_MS)
        put("topSlowCommands", buildJsonArray { slow.forEach { add(it.toJson()) } })
        put("flowTotals", buildJsonObject { flowTotals.forEach { (k, v) -> put(k, v) } })
        put("phaseTotals", buildJsonObject { phaseTotals.forEach { (k, v) -> put(k, v) } })
    }

    private fun formatLine(command: CommandTiming): String {
        // Prefers source text, then command type, then the id.
        val label = command.sourceText ?: command.commandType ?: command.commandId
        val linePart = command.sourceLine?.let { ":line $it" } ?: ""
        // Only retries are marked, so attempt 3 gives " attempt#3".
        val attemptPart = if (command.attempt > 1) " attempt#${command.attempt}" else ""
        val phasePart = command.dominantPhase()?.let { " [$it]" } ?: ""
        return "  • $label$linePart — ${command.durationMs}ms$attemptPart$phasePart"
    }

    data class CommandTiming(
        val flowId: String,
        val commandId: String,
        val commandType: String?,
        val sourceLine: Long?,
        val sourceText: String?,
        val durationMs: Long,
        val attempt: Int,
        val phases: Map<String, Long>,
    ) {
        /**
         * Picks the longest phase of at least 200 ms and strips a trailing "Ms" from its key. For
         * example, {waitMs: 1800, tapMs: 150} gives "wait 1800ms"; if no phase reaches 200 ms, it
         * returns null.
         */
        fun dominantPhase(): String? {
            val max = phases
                .filterValues { it >= 200L }
                .maxByOrNull { it.value }
                ?: return null
            return "${max.key.removeSuffix("Ms")} ${max.value}ms"
        }

        /**
         * Absent optional fields are left out, not written as null.
         */
        fun toJson(): JsonObject = buildJsonObject {
            put("flowId", flowId)
            put("commandId", commandId)
            commandType?.let { put("commandType", it) }
            sourceLine?.let { put("sourceLine", it) }
            sourceText?.let { put("sourceText", it) }
            put("durationMs", durationMs)
            put("attempt", attempt)
            dominantPhase()?.let { put("dominantPhase", it) }
            put("phases", buildJsonObject { phases.forEach { (k, v) -> put(k, v) } })
        }
    }

}
