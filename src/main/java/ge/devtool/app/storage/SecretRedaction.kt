/*
 * Masks secret values in text by key name, in both JSON and key/value forms.
 */
package ge.devtool.app.storage

/** Masks the values of secret-looking keys in `key=value`, `key: value` and JSON text. */
object SecretRedaction {
    private const val MASK = "***"
    private const val KEY = """[\w.-]*(?:password|passwd|token|secret|api[_-]?key|authorization)[\w.-]*"""

    // "key": "value" (JSON), then key=value / key: value (value up to whitespace, quote, comma or brace).
    private val jsonPair = Regex("""("$KEY"\s*:\s*")((?:[^"\\]|\\.)*)(")""", RegexOption.IGNORE_CASE)
    /**
     * Token=abc gives Token=***, and Authorization: Bearer xyz gives Authorization: *** with the
     * scheme word dropped.
     */
    private val plainPair = Regex("""(\b$KEY\s*[=:]\s*)(?:Bearer\s+|Basic\s+)?([^\s"',}&;]+)""", RegexOption.IGNORE_CASE)

    /**
     * The JSON pass runs first and masks whole quoted values, escapes included. The plain pass
     * cannot match them again because a quote sits between the key and the colon.
     */
    fun redact(text: String): String =
        plainPair.replace(jsonPair.replace(text) { "${it.groupValues[1]}$MASK${it.groupValues[3]}" }) {
            "${it.groupValues[1]}$MASK"
        }
}
