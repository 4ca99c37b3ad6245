/*
 * Reads numeric timing fields from a JSON event, returning null or skipping values whose text is
 * not a whole number.
 */
package app.devtool.runtime

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A quoted "12" reads as 12, while "1.5" or a missing key gives null.
 */
fun JsonObject.longField(key: String): Long? =
    this[key]?.jsonPrimitive?.content?.toLongOrNull()

fun JsonObject.phases(): Map<String, Long> {
    val phases = this["phases"]?.jsonObject ?: return emptyMap()
    // Phases of zero or less are dropped as well as unparsable ones.
    return phases.mapNotNull { (k, v) ->
        v.jsonPrimitive.content.toLongOrNull()?.takeIf { it > 0 }?.let { k to it }
    }.toMap()
}
