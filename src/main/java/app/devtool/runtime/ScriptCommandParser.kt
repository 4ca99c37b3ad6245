/*
 * Reads and rewrites flow scripts line by line. The frontmatter runs up to the first line that is
 * exactly ---. parseMap reads its key: value pairs, while mapCommands leaves the frontmatter
 * untouched and passes each body command through a transform, so edits keep the script's layout. A
 * body line wrapped in braces becomes a MapCommand, and any other line a plain command.
 */
package app.devtool.runtime

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.model.DevicePlatform

/** A platform-keyed command, `{android: tapOn: OK, ios: tapOn: Done}`: a command per platform key, or `all`. */
data class MapCommand(val map: Map<String, String>) : E2eCommand {
    /**
     * A map from android to tapOn: OK is written back as {android: tapOn: OK}.
     */
    override val text: String get() = map.entries.joinToString(", ", "{", "}") { "${it.key}: ${it.value}" }
}

object PlatformMatcher {
    /**
     * Only exact platform names match, after trimming and ignoring case: " Android " matches
     * ANDROID.
     */
    fun matches(key: String, platform: DevicePlatform): Boolean = key.trim().equals(platform.name, ignoreCase = true)
}

object LaunchPrefixer {
    /** The step made to start with the app launched. */
    fun prefixFor(step: String): String = "launchApp\n$step"
}

/**
 * Reads flow scripts: frontmatter `key: value` lines up to a `---` line (none without one), then one command a line,
 * `name` or `name: argument`. Blank lines and `#` comments are not commands.
 */
object ScriptCommandParser {
    private data class LineCommand(override val text: String) : E2eCommand

    private val constantRef = Regex("""\$\{(\w+)}""")

    /** Index of the line after the frontmatter's `---`; 0 when the script has none. */
    private fun bodyStart(lines: List<String>): Int = lines.indexOfFirst { it.trim() == "---" } + 1

    private fun isCommand(line: String): Boolean = line.isNotBlank() && !line.trimStart().startsWith("#")

    /**
     * Splits at the first colon only: tapOn: a: b gives (tapOn, a: b), and text without a colon
     * gives null.
     */
    private fun pairOf(text: String): Pair<String, String>? =
        text.split(":", limit = 2).takeIf { it.size == 2 }?.let { (key, value) -> key.trim() to value.trim() }

    /** The frontmatter; only the [platform] keys when given, with `${NAME}` resolved from it when asked. */
    fun parseMap(script: String, resolvePlatformConstants: Boolean = false, platform: List<String>? = null): Map<String, String> {
        val lines = script.lines()
        // The frontmatter is the lines before the first trimmed --- line. With no such line,
        // bodyStart is 0 and the range is empty. A repeated key keeps its last value.
        val entries = lines.subList(0, (bodyStart(lines) - 1).coerceAtLeast(0))
            .filter(::isCommand)
            .mapNotNull(::pairOf)
            .toMap()
        val resolved = if (!resolvePlatformConstants) entries else {
            // Resolves in one pass against the raw values: with HOST: x and URL: ${HOST}/a, URL
            // becomes x/a. An unknown name stays as written, and a value that itself holds a
            // reference is substituted unresolved.
            entries.mapValues { (_, value) -> constantRef.replace(value) { entries[it.groupValues[1]] ?: it.value } }
        }
        return if (platform == null) resolved else resolved.filterKeys { it in platform }
    }

    /** The lines before [endLine] that hold something, as written. */
    fun parseLines(script: String, endLine: Int): List<E2eCommand> =
        script.lines().take(endLine).filter { it.isNotBlank() }.map(::LineCommand)

    /** Each command through [transform] (null drops it); everything else stays as it was. */
    fun mapCommands(script: String, transform: (E2eCommand) -> E2eCommand?): String {
        val lines = script.lines()
        // With no --- line, indexOfFirst gives -1, so the body starts at index 0 and every line is
        // body.
        val bodyStart = bodyStart(lines)
        // Frontmatter, the --- line, blank lines and # comments are kept verbatim.
        return lines.mapIndexedNotNull { index, line ->
            if (index < bodyStart || !isCommand(line)) return@mapIndexedNotNull line
            val command = commandOf(line.trim())
            // Commands compare by value, so a transform that returns an equal command keeps the
            // original line, spacing included.
            when (val mapped = transform(command)) {
                null -> null
                command -> line
                else -> line.takeWhile { it.isWhitespace() } + mapped.text
            }
        }.joinToString("\n")
    }

    private fun commandOf(text: String): E2eCommand =
        if (text.startsWith("{") && text.endsWith("}")) {
            // Pairs are split on every comma, so {android: tapOn: OK, ios: tapOn: Done} gives two
            // entries. A piece without a colon is dropped.
            MapCommand(text.removeSurrounding("{", "}").split(",").mapNotNull(::pairOf).toMap())
        } else {
            LineCommand(text)
        }

    /** The line that selects the device the rest of the script runs on. */
    fun deviceLine(deviceId: String): String = "device: $deviceId"
}
