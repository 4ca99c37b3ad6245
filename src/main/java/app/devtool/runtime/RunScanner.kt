/*
 * Finds a run's artifact folder in log lines and loads it into a report. findArtifactDir scans the
 * lines from last to first. loadRun collects PNG screenshots, parses events.jsonl through
 * RunSummary when it exists, and fills any gaps in the results and metadata from run.json's
 * "flows" array. A missing or malformed run.json gives no flow objects rather than an error, so
 * every later step just finds nothing.
 */
package app.devtool.runtime

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object RunScanner {
    private val json: Json = Json { configureJson(this) }

    fun findArtifactDir(lines: List<String>): String? {
        // Going backwards makes the latest "native artifacts:" line win. Lines without the marker
        // give an empty candidate and are skipped.
        for (index in lines.indices.reversed()) {
            val candidate = lines[index].substringAfter("native artifacts:", "").trim()
            if (candidate.isBlank()) continue
            val dir = File(candidate)
            if (isRunDir(dir)) return dir.absolutePath
        }
        // Fall back to any absolute directory path that looks like an artifact folder.
        for (index in lines.indices.reversed()) {
            val candidate = lines[index].trim()
            // Only relative paths and paths containing spaces are rejected here, so a folder whose
            // path has a space can only be found through the marker line.
            if (!isAbsolutePath(candidate) || candidate.contains(" ")) continue
            val dir = File(candidate)
            if (!dir.exists() || !dir.isDirectory) continue
            // listFiles is not recursive, so a PNG or log file must sit directly in the folder.
            // The candidate is returned as written, not made absolute.
            if (dir.listFiles()?.any { it.extension == "png" } == true ||
                dir.listFiles()?.any { it.extension == "log" } == true ||
                isRunDir(dir)
            ) {
                return candidate
            }
        }
        return null
    }

    fun loadRun(runPath: String): RunReport? {
        val root = File(runPath)
        if (!root.exists() || !root.isDirectory) {
            return null
        }
        val artifacts = findPngs(root)
            .map { file -> toArtifact(file, root) }
            .sortedWith(compareBy(::statusOrder, ::nameKey))
        val eventsFile = root.resolve("events.jsonl")
        val summary = if (eventsFile.isFile) {
            RunSummary.parse(eventsFile.readLines())
        } else {
            null
        }
        val runJson = readFlowObjects(root).firstOrNull()
        val allText = readRunText(root)
        // Results from the summary are used unless they are null or empty. Only then are they
        // rebuilt from run.json.
        val results = summary?.results?.takeIf { it.isNotEmpty() } ?: collectFlowResults(root)
        val meta = summary?.metadata ?: FlowMetadata()
        val mergedMeta = fillMissingMetadata(meta, runJson)
        return RunReport(
            runPath = runPath,
            artifacts = artifacts,
            allText = allText,
            results = results,
            metadata = mergedMeta,
        )
    }

    fun loadRunStatus(runPath: String): RunStatus? {
        val root = File(runPath)
        // A missing file, a parse failure, an empty flows array or a missing status all return
        // null. The folder itself is not checked, because readFlowObjects only reads run.json if
        // it is a file.
        val runJson = readFlowObjects(root).firstOrNull() ?: return null
        val status = getString(runJson, "status") ?: return null
        return RunStatus(
            status = status,
            durationMs = runJson["durationMs"]?.jsonPrimitive?.longOrNull,
        )
    }

    private fun fillMissingMetadata(meta: FlowMetadata, runJson: JsonObject?): FlowMetadata {
        // Summary values win, and run.json only fills fields that are null. For example, a summary
        // flowName of "a" is kept even when run.json says "b".
        val json = runJson ?: return meta
        return meta.copy(
            flowId = meta.flowId ?: getString(json, "flowId"),
            flowName = meta.flowName ?: getString(json, "flowName"),
            deviceSerial = meta.deviceSerial ?: getString(json, "deviceSerial"),
            status = meta.status ?: getString(json, "status"),
            durationMs = meta.durationMs ?: json["durationMs"]?.jsonPrimitive?.longOrNull,
        )
    }

    private fun readFlowObjects(root: File): List<JsonObject> {
        val runJson = root.resolve("run.json")
        if (runJson.isFile) {
            val runObject = parseJson(runJson.readText())
            if (runObject != null) {
                // A missing or non-array "flows" gives an empty list, and array entries that are
                // not objects are dropped.
                val flows = runObject["flows"] as? JsonArray ?: JsonArray(emptyList())
                return flows.filterIsInstance<JsonObject>()
            }
        }
        return emptyList()
    }

    private fun collectFlowResults(root: File): List<FlowResult> {
        return readFlowObjects(root).mapNotNull { flow ->
            val status = getString(flow, "status") ?: return@mapNotNull null
            val id = getString(flow, "flowName")
                ?: getString(flow, "flowId")
                ?: "unknown"
            // PASSED is shown as COMPLETED, and other statuses pass through unchanged. A flow with
            // only flowId "f1" becomes "Flow f1".
            val displayStatus = if (status == "PASSED") "COMPLETED" else status
            FlowResult("Flow $id", displayStatus, getString(flow, "sourcePath").orEmpty())
        }
    }

    private fun isRunDir(dir: File): Boolean {
        if (!dir.isDirectory) return false
        return dir.resolve("run.json").isFile || dir.resolve("events.jsonl").isFile
    }

    private fun isAbsolutePath(value: String): Boolean {
        if (value.startsWith("/")) return true
        // Accepts UNC-style paths that start with two backslashes.
        if (value.startsWith("\\\\")) return true
        // Accepts drive paths such as "C:\x" or "C:/x".
        return value.length >= 3 && value[1] == ':' && (value[2] == '\\' || value[2] == '/')
    }

    private fun isPng(file: File): Boolean {
        return file.isFile && file.extension.equals("png", ignoreCase = true)
    }

    private fun findPngs(root: File): List<File> {
        // The walk is recursive, so screenshots in subfolders are included.
        return root.walkTopDown().filter { isPng(it) }.toList()
    }

    private fun toArtifact(file: File, root: File): ArtifactFile {
        // relativeTo fails for files outside root, and those files fall back to their bare name.
        val relative = runCatching { file.relativeTo(root).path }.getOrElse { file.name }
        val kind = when {
            // The first matching character wins, so a name with both the error and warning
            // characters is classed ERROR.
            file.name.contains("\u274c") -> ArtifactKind.ERROR
            file.name.contains("\u26a0") -> ArtifactKind.WARNING
            file.name.contains("\u26a0\ufe0f") -> ArtifactKind.WARNING
            else -> ArtifactKind.NORMAL
        }
        return ArtifactFile(file = file, relativePath = relative, kind = kind)
    }

    private fun statusOrder(file: ArtifactFile): Int {
        return file.kind.ordinal
    }

    private fun nameKey(file: ArtifactFile): String {
        return file.relativePath
    }

    private fun readRunText(root: File): String {
        val buffer = StringBuilder()
        val runJson = root.resolve("run.json")
        if (runJson.isFile) {
            buffer.appendLine("==== run.json ====")
            buffer.appendLine(runJson.readText())
        }
        val events = root.resolve("events.jsonl")
        if (events.isFile) {
            // A blank line separates the two sections only when run.json was written first. If
            // neither file exists, the result is an empty string.
            if (buffer.isNotEmpty()) buffer.appendLine()
            buffer.appendLine("==== events.jsonl ====")
            buffer.appendLine(events.readText())
        }
        return buffer.toString()
    }

    private fun parseJson(text: String): JsonObject? {
        // Any syntax error, or a top level that is not an object, gives null.
        return runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
    }

    private fun getString(obj: JsonObject, key: String): String? {
        // Objects and arrays give null. Numbers and booleans come back as their text, so 42
        // becomes "42".
        val element = obj[key] as? JsonPrimitive
        if (element == null || element is JsonNull) return null
        return element.content
    }

    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }
}
