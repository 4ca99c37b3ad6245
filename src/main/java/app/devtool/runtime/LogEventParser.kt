/*
 * Turns JSONL log lines into readable report output and into structured events. The instance path,
 * parseLine, decodes each line and passes it to the shared TimingSummary. It then renders a
 * description and adds a bottleneck warning when a timing threshold is crossed; on a failed
 * command it can also append element hierarchy context. Bottleneck checks keep the last flow
 * completion time between calls, so one parser instance must see lines in log order for inter-flow
 * gaps to mean anything. The companion path, parseEvent, keeps no state and maps a fixed set of
 * event types to LogEvent values.
 */
package app.devtool.runtime

import java.io.File
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Parses JSONL events and extracts bottleneck warnings. */
internal class LogEventParser(
    private val fallbackId: String,
    private val reportFile: File?,
    private val tracker: TimingSummary,
    private val hierarchyDir: File?,
    private val expandHierarchy: Boolean,
) {
    /** Returns 0+ ReportLines: description line + optional warning + optional hierarchy context. */
    fun parseLine(line: String): List<ReportLine> {
        // A line that is not a JSON object comes back unchanged as a single line under the
        // fallback id, and the tracker never sees it.
        val parsed = runCatching { RunPatterns.json.parseToJsonElement(line).jsonObject }
            .getOrElse { return listOf(ReportLine(fallbackId, line)) }
        val eventType = parsed["type"]?.jsonPrimitive?.content.orEmpty()
        // The flow id is the top-level flowId if present, then flow.id, then the fallback id, so
        // every parsed line gets an owner.
        val flowId = parsed["flowId"]?.jsonPrimitive?.content
            ?: parsed["flow"]?.jsonObject?.get("id")?.jsonPrimitive?.content
            ?: fallbackId
        // The tracker is updated before any rendering, for every parsed event, including types
        // that describe has no text for.
        tracker.onEvent(parsed, flowId)

        val result = mutableListOf<ReportLine>()
        val detail = describe(parsed, eventType, flowId)
        // Events without a description keep their raw JSON text.
        result += ReportLine(flowId, detail ?: line, sourceLine = sourceLineOf(parsed, eventType), endsSourceLine = endsSourceLine(parsed, eventType))

        val warning = bottleneckWarning(parsed)
        if (warning != null) {
            // Warnings go under the fallback id rather than the event's flow id, and are also
            // appended to the report file when one is set.
            result += ReportLine(fallbackId, warning)
            reportFile?.appendText(warning + "\n")
        }

        // When a command fails, stream the element hierarchy context around it.
        if (expandHierarchy && eventType == "command.failed" && hierarchyDir != null) {
            for (line in hierarchyLines(parsed, hierarchyDir)) {
                result += ReportLine(flowId, line)
            }
        }
        return result
    }

    /**
     * The source line carried by a "command.started" event whose command id
     * matches the command pattern; null otherwise.
     */
    private fun sourceLineOf(parsed: JsonObject, eventType: String): Int? {
        if (eventType != "command.started") return null
        val commandId = parsed["commandId"]?.jsonPrimitive?.content ?: return null
        if (!commandId.matches(RunPatterns.cmdRegex)) return null
        return parsed["sourceLine"]?.jsonPrimitive?.content?.toIntOrNull()
    }

    /**
     * Whether a "command.completed" event whose command id matches the command
     * pattern ends its source line; true unless "endsLine" is "false".
     */
    private fun endsSourceLine(parsed: JsonObject, eventType: String): Boolean {
        if (eventType != "command.completed") return false
        val commandId = parsed["commandId"]?.jsonPrimitive?.content ?: return false
        if (!commandId.matches(RunPatterns.cmdRegex)) return false
        return parsed["endsLine"]?.jsonPrimitive?.content != "false"
    }

    /**
     * Returns null for event types it does not render, which makes parseLine fall back to the raw
     * line; durations go through formatDuration, so 1234 ms shows as 1.2s.
     */
    private fun describe(parsed: JsonObject, eventType: String, flowId: String): String? =
        when (eventType) {
            "flow.started" -> "native flow started: $flowId"
            "flow.completed" -> {
                val status = parsed["status"]?.jsonPrimitive?.content.orEmpty()
                val durationMs = parsed.longField("durationMs")
                val duration = if (durationMs != null) " in ${formatDuration(durationMs)}" else ""
                "native flow completed: $status$duration"
            }

            "run.started" -> "native run started"
            "run.completed" -> "native run completed: exitCode=${parsed["exitCode"]?.jsonPrimitive?.content.orEmpty()}"
            "session.started" -> "native session started"
            "command.started" -> "▶ ${parsed["commandType"]?.jsonPrimitive?.content ?: "command"}"
            "watcher.hit" -> WatcherEvents.describe(parsed)
            "command.completed" -> {
                val name = parsed["sourceText"]?.jsonPrimitive?.content
                    ?: parsed["commandId"]?.jsonPrimitive?.content ?: "command"
                val durationMs = parsed.longField("durationMs")
                val duration = if (durationMs != null) " — ${formatDuration(durationMs)}" else ""
                // A safe cast, so a missing, null or non-object optionalFailure renders the
                // command as a success.
                val optionalFailure = parsed["optionalFailure"] as? JsonObject
                if (optionalFailure != null) {
                    val msg = optionalFailure["message"]?.jsonPrimitive?.content ?: "failed"
                    "⚠️ $name$duration\n   failed, continuing: $msg"
                } else {
                    "✅ $name$duration"
                }
            }

            "command.failed" -> {
                val sourceText = parsed["sourceText"]?.jsonPrimitive?.content
                val durationMs = parsed.longField("durationMs")
                val duration = if (durationMs != null) " — ${formatDuration(durationMs)}" else ""
                // With source text, the message goes on an indented second line; without it, the
                // message follows the cross mark directly.
                val prefix = if (sourceText != null) "❌ $sourceText$duration\n   " else "❌"
                buildString {
                    append(prefix)
                    val msg = parsed["message"]?.jsonPrimitive?.content ?: "command failed"
                    append(TextEscaper.escape(msg))
                }
            }

            else -> null
        }

    /**
     * The element hierarchy context lines for a failing command; empty when
     * the event carries no hierarchy path.
     */
    private fun hierarchyLines(parsed: JsonObject, dir: File): List<String> {
        // JsonNull is filtered first because its primitive content is the text null, which would
        // otherwise pass as a path.
        val hierarchyPath = parsed["hierarchyPath"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content
        if (hierarchyPath.isNullOrBlank()) return emptyList()
        // Derived from the failing command's source text.
        val sourceText = parsed["sourceText"]?.jsonPrimitive?.content
        // The selector is null when there is no source text, and linesFor is still called with
        // that null.
        val selector = sourceText?.let { SourceHierarchy.fromSourceText(it) }
        return SourceHierarchy.linesFor(dir, hierarchyPath, selector)
    }

    /**
     * Timestamp of the most recent flow.completed event, read by the next flow.started to measure
     * the idle gap; null until a flow completes, or when that event had no timestamp.
     */
    private var lastFlowCompletedMs: Long? = null

    private fun bottleneckWarning(parsed: JsonObject): String? {
        return when (parsed["type"]?.jsonPrimitive?.content.orEmpty()) {
            "flow.started" -> {
                val now = parsed.longField("timestampEpochMs")
                val prev = lastFlowCompletedMs
                val gap = if (now != null && prev != null) now - prev else null
                // Example: a completion at 10000 and the next start at 13500 give a gap of 3500,
                // above the strict 3000 ms limit, so a warning is produced; a gap of exactly 3000
                // stays silent.
                if (gap != null && gap > 3_000L) "⏱ bottleneck: inter-flow gap ${gap}ms (target <= 3000ms)" else null
            }

            "flow.completed" -> {
                // Stored even when absent, so a completion without a timestamp clears the previous
                // value and suppresses the next gap check.
                lastFlowCompletedMs = parsed.longField("timestampEpochMs")
                val duration = parsed.longField("durationMs")
                // The slow-flow limit is inclusive: a flow of exactly 15000 ms already warns.
                if (duration != null && duration >= 15_000L) {
                    "⏱ bottleneck: slow flow '${parsed["flowId"]?.jsonPrimitive?.content ?: "flow"}' took ${duration}ms"
                } else null
            }

            "command.completed" -> {
                // Commands without a duration, or below the threshold, produce no warning.
                val duration = parsed.longField("durationMs") ?: return null
                if (duration < SLOW_COMMAND_THRESHOLD_MS) return null
                val commandId = parsed["commandId"]?.jsonPrimitive?.content ?: "command"
                val line = parsed.longField("sourceLine")
                    ?: parsed["sourceLine"]?.jsonPrimitive?.content?.toLongOrNull()
                val name = parsed["sourceText"]?.jsonPrimitive?.content ?: commandId
                val lineTag = if (line != null) " line $line" else ""
                "⏱ slow $name$lineTag took ${duration}ms${formatTimings(parsed.phases())}"
            }

            else -> null
        }
    }

    /**
     * Keeps phases of at least 200 ms, largest first, and drops any Ms suffix from the key; for
     * tapMs=500, waitMs=300 and idleMs=50 the result is " (tap 500ms, wait 300ms)". Returns an
     * empty string when no phase qualifies.
     */
    private fun formatTimings(timings: Map<String, Long>): String {
        val top = timings.entries
            .filter { it.value >= 200L }
            .sortedWith(EntryValueComparator())
        if (top.isEmpty()) return ""
        return top.joinToString(prefix = " (", postfix = ")", transform = { "${it.key.removeSuffix("Ms")} ${it.value}ms" })
    }

    /**
     * The known types exclude the command and run events, so parseEvent returns null for those
     * even though parseLine renders them.
     */
    internal companion object {
        /** Event types recognized by [parseEvent]. */
        val knownEventTypes = setOf(
            "flow.started",
            "flow.completed",
            "item.started",
            "item.outcome",
            "unit.outcome",
            "watcher.hit",
        )

        /** Parses one JSONL line into a [LogEvent]; null for unknown/malformed lines. */
        fun parseEvent(line: String, fallbackId: String): LogEvent? {
            // Any exception while parsing or building, not only bad JSON, turns into null.
            return try {
                val parsed = RunPatterns.json.parseToJsonElement(line).jsonObject
                val type = parsed.stringField("type") ?: return null
                if (type !in knownEventTypes) return null
                // The id is flowId if present, then itemId, then flow.id; unlike parseLine there
                // is no fallback, so an event with none of these is dropped.
                val id = parsed.stringField("flowId")
                    ?: parsed.stringField("itemId")
                    ?: (parsed["flow"] as? JsonObject)?.stringField("id")
                    ?: return null
                buildEvent(type, parsed, fallbackId, id)
            } catch (_: Throwable) {
                null
            }
        }

        /**
         * A missing status becomes an empty string, and missing attempt counts default to 1.
         */
        private fun buildEvent(type: String, parsed: JsonObject, fallbackId: String, id: String): LogEvent? {
            val device = parsed.stringField("deviceSerial")
            val status = parsed.stringField("status").orEmpty()
            return when (type) {
                "flow.started" -> LogEvent.FlowStarted(fallbackId, id, device)
                "flow.completed" -> LogEvent.FlowCompleted(fallbackId, id, status, device, parsed.longField("durationMs"))
                "item.started" -> LogEvent.ItemStarted(
                    fallbackId, id,
                    parsed.intField("attempt") ?: 1,
                    parsed.intField("maxAttempts") ?: 1,
                    device,
                    parsed.longField("timestampEpochMs"),
                )

                "item.outcome" -> LogEvent.ItemOutcome(
                    fallbackId, id, status,
                    parsed.intField("attempts") ?: 1,
                    device,
                    parsed.longField("timestampEpochMs"),
                )

                "unit.outcome" -> {
                    // A missing or non-boolean continued field counts as false.
                    val continued = parsed["continued"]?.jsonPrimitive?.booleanOrNull == true
                    LogEvent.UnitOutcome(fallbackId, id, status, continued, device)
                }

                "watcher.hit" -> WatcherEvents.toEvent(parsed, fallbackId, id, device)
                else -> null
            }
        }

        /**
         * contentOrNull yields null for JSON null instead of the text null.
         */
        private fun JsonObject.stringField(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
        private fun JsonObject.intField(key: String): Int? = this[key]?.jsonPrimitive?.intOrNull
        private fun JsonObject.longField(key: String): Long? = this[key]?.jsonPrimitive?.longOrNull

        /**
         * Under one second this prints whole milliseconds; otherwise it prints seconds with one
         * truncated decimal, so 999 is 999ms, 1000 is 1.0s and 15987 is 15.9s.
         */
        internal fun formatDuration(ms: Long): String =
            if (ms < 1000) "${ms}ms" else "${ms / 1000}.${(ms % 1000) / 100}s"
    }
}
