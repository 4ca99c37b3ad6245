/*
 * Holds a shared JSON configuration that ignores unknown keys, and a pattern for "cmd-" followed
 * by digits.
 */
package app.devtool.runtime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

object RunPatterns {
    val json = Json { configureJson(this) }
    val cmdRegex = Regex("""cmd-\d+""")

    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }
}
