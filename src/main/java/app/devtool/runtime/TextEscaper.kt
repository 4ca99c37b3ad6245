/*
 * Escapes control characters in log text so that one message stays on one line.
 */
package app.devtool.runtime

object TextEscaper {
    /** Control characters made visible (`\n`, `\t`, `\u001b` …) so a message stays on its line; null gives "null". */
    fun escape(text: String?): String = buildString {
        // Calling toString on a null String? gives the text null.
        for (c in text.toString()) {
            when {
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c.isISOControl() -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
        }
    }
}
