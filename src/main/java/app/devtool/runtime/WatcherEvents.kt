/*
 * Turns watcher.hit event JSON into a display line or a LogEvent.WatcherHit.
 */
package app.devtool.runtime

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** `watcher.hit` events: a watcher of the flow saw its element and acted. */
object WatcherEvents {
    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    fun describe(event: JsonObject): String {
        val action = event.text("action")?.let { ": $it" }.orEmpty()
        // With watcher popup and action dismiss, the line ends with watcher popup hit: dismiss. A
        // missing action adds nothing, and a missing watcher reads as watcher.
        return "👁 watcher ${event.text("watcher") ?: "watcher"} hit$action"
    }

    /**
     * fallbackId becomes the event's runId and id becomes its name.
     */
    fun toEvent(event: JsonObject, fallbackId: String, id: String, device: String?): LogEvent =
        LogEvent.WatcherHit(fallbackId, id, event.text("watcher") ?: "watcher", event.text("action"), device)
}
