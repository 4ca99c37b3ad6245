/*
 * Finds a failed command's selector and cuts a short, indented excerpt from the driver's hierarchy
 * dump around the first line that contains it.
 */
package app.devtool.runtime

import java.io.File

/** Reads the element hierarchy dump the driver left for a failed command. */
object SourceHierarchy {
    private const val CONTEXT_LINES = 3

    /** The selector a command names: the argument of `tapOn: Login` is "Login"; null for a bare command. */
    fun fromSourceText(sourceText: String): String? =
        sourceText.substringAfter(":", "").trim().removeSurrounding("\"").takeIf { it.isNotEmpty() }

    /**
     * The dump's lines around the first one naming [selector] (its first lines when none does), each indented under
     * the failure; empty when the dump can't be read.
     */
    fun linesFor(dir: File, hierarchyPath: String, selector: String?): List<String> {
        // Any read failure, such as a missing file, yields an empty list instead of throwing.
        val lines = runCatching { dir.resolve(hierarchyPath).readLines() }.getOrElse { return emptyList() }
        // A null selector or no matching line gives -1.
        val at = selector?.let { s -> lines.indexOfFirst { it.contains(s) } } ?: -1
        val from = (at - CONTEXT_LINES).coerceAtLeast(0)
        val header = if (at < 0) "   hierarchy (no element matches ${selector ?: "the command"}):" else "   hierarchy around $selector:"
        // A match at index 10 shows indices 7 to 13, and with no match the first four lines show.
        // The end is capped at the dump's size.
        return listOf(header) + lines.subList(from, (maxOf(at, 0) + CONTEXT_LINES + 1).coerceAtMost(lines.size)).map { "     $it" }
    }
}
