/*
 * Test helpers shared by the runtime tests. collecting subscribes to the runner's line, event and
 * result flows on Unconfined, so collection starts before the block runs. It gives late emissions
 * 100 ms to arrive, then cancels the collectors and returns what Streams gathered. run wraps
 * runBundle with defaults so tests pass only a name, a body and, when needed, a device.
 */
package app.devtool.runtime

import ge.devtool.app.model.DevicePlatform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Collections

/** What a runner streamed while a block ran. */
class Streams {
    /**
     * Unconfined collectors run on whatever thread emits, so several runs can append at once; the
     * synchronized lists keep those appends consistent.
     */
    val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val events: MutableList<LogEvent> = Collections.synchronizedList(mutableListOf())
    val results: MutableList<RunResult> = Collections.synchronizedList(mutableListOf())
}

suspend fun E2eRunner.collecting(streams: Streams = Streams(), block: suspend () -> Unit): Streams = coroutineScope {
    val jobs = listOf(
        launch(Dispatchers.Unconfined) { events.collect { streams.lines += it.line } },
        launch(Dispatchers.Unconfined) { runEvents.collect { streams.events += it } },
        launch(Dispatchers.Unconfined) { results.collect { streams.results += it } },
    )
    block()
    // Without this pause, lines or results emitted as the block ends could be missed when the
    // collectors are cancelled.
    delay(100)
    jobs.forEach { it.cancel() }
    streams
}

/**
 * The device serial is passed twice to runBundle, and the flow's second field is the name followed
 * by " flow".
 */
suspend fun E2eRunner.run(
    name: String,
    body: String,
    device: String = "emulator-5554",
    platform: DevicePlatform = DevicePlatform.ANDROID,
    tag: String? = null,
): Int = runBundle(MutationFlow(name, "$name flow", body), device, platform, device, false, tag, null, null, MutationOptions())
