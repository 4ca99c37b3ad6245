/*
 * Reads and writes run coverage reports as JSON. CoverageParser turns text into a CoverageReport
 * and throws on anything else. CoverageReader reads a run folder's coverage.json through the
 * parser, and its write renames a report by rewriting the whole file with the new run and flow
 * names and the old entries.
 */
package app.devtool.runtime

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.File

/** What a run's coverage file and a strength check's `mutation.json` hold: an entry per item with its status. */
data class CoverageReport(val runName: String, val flowName: String, val entries: List<Entry>) {
    data class Entry(val name: String, val status: String)
}

object CoverageParser {
    /** Throws when [text] is not such a report. */
    fun parse(text: String): CoverageReport {
        // parseToJsonElement throws on malformed text, and jsonObject throws when the top level is
        // not an object.
        val root = RunPatterns.json.parseToJsonElement(text).jsonObject
        // A missing key fails with the message shown, and a key holding an object or array throws
        // from jsonPrimitive. A JSON null reads as the text null.
        fun JsonObject.text(key: String) = requireNotNull(this[key]?.jsonPrimitive?.content) { "no $key in the report" }
        return CoverageReport(
            runName = root.text("runName"),
            flowName = root.text("flowName"),
            entries = requireNotNull(root["entries"]) { "no entries in the report" }.jsonArray.map {
                // Every entry must be an object with both name and status, or the whole parse
                // fails.
                CoverageReport.Entry(it.jsonObject.text("name"), it.jsonObject.text("status"))
            },
        )
    }
}

/** Reads and names the coverage file (`coverage.json`) that a run leaves in its directory. */
object CoverageReader {
    private const val FILE_NAME = "coverage.json"

    fun read(dir: File): CoverageReport = CoverageParser.parse(dir.resolve(FILE_NAME).readText())

    /** Names the coverage in [dir] after [runName] and [flowName], keeping its entries, or creates it with none. */
    fun write(dir: File, runName: String, flowName: String) {
        val file = dir.resolve(FILE_NAME)
        // A file that exists but does not parse makes write throw before anything is written.
        val entries = if (file.isFile) CoverageParser.parse(file.readText()).entries else emptyList()
        // The file is written whole through ArtifactDirs, so a missing run folder is created.
        ArtifactDirs.write(file, buildJsonObject {
            put("runName", runName)
            put("flowName", flowName)
            putJsonArray("entries") {
                entries.forEach { add(buildJsonObject { put("name", it.name); put("status", it.status) }) }
            }
        }.toString())
    }
}
