/*
 * Drives runScenarios over three scenario files sharded across two devices. A custom mock registry
 * records when mocks are staged and released. The test checks device assignment, the retry of a
 * failing scenario, per-scenario outcomes, the exit code and the coverage folder. The second test
 * shows that bail stops new scenarios from starting after the first failure.
 */
package app.devtool.runtime

import ge.devtool.app.model.DevicePlatform
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RunScenariosTest {
    @TempDir
    lateinit var work: File

    /**
     * Each scenario is written to its own .ds file under the temp folder with a shared header.
     * "pay" uses an unknown command so it always fails. The list gives each scenario one mock id.
     */
    private fun scenarios() = listOf("browse" to "tapOn: Shop", "pay" to "frobnicate", "logout" to "tapOn: Logout").map { (name, body) ->
        MutationScenario(name, work.resolve("$name.ds").apply { writeText("appId: com.example.shop\n---\n$body\n") }.path, listOf("mock-$name"))
    }

    @Test
    fun `a sharded suite runs each scenario on its device, retries a failure and stages the mocks around the run`() = runBlocking {
        val staged = mutableListOf<String>()
        val streams = Streams()
        // The assertion inside register proves mocks are staged before any run event. The returned
        // closure is the release callback, and it records how many events had arrived by the time
        // it ran.
        val registry = object : SessionHolder() {
            override fun register(runKey: String, ids: List<String>): () -> Unit {
                assertTrue(streams.events.isEmpty(), "mocks are staged before the driver starts")
                staged += "$runKey: $ids"
                return { staged += "released after ${streams.events.size} events" }
            }
        }
        val runner = E2eRunnerCliRunner(RunEnvironment(workDir = work), mockRegistry = registry)
        var code = 0
        runner.collecting(streams) {
            code = runner.runScenarios("suite", scenarios(), 2, true, DevicePlatform.ANDROID, listOf("dev-a", "dev-b"), false, 1, false, null)
        }
        val started = streams.events.filterIsInstance<LogEvent.ItemStarted>().map { "${it.name}@${it.deviceSerial}#${it.attempt}" }
        // Scenarios at positions 0 and 2 run on dev-a and position 1 on dev-b. pay's second
        // attempt stays on its device.
        assertEquals(listOf("browse@dev-a#1", "logout@dev-a#1", "pay@dev-b#1", "pay@dev-b#2"), started)
        val outcomes = streams.events.filterIsInstance<LogEvent.ItemOutcome>().associate { it.name to "${it.status}/${it.attempts}" }
        assertEquals(mapOf("browse" to "PASSED/1", "logout" to "PASSED/1", "pay" to "FAILED/2"), outcomes)
        // One failed scenario makes the suite exit 1, and the suite emits a single result whose
        // coverage folder is named after the run key.
        assertEquals(1, code)
        assertEquals(work.resolve("suite").absolutePath, streams.results.single().coverageDir)
        // All mock ids are registered in one call for the whole suite, in scenario order, under
        // the suite key.
        assertEquals("suite: [mock-browse, mock-pay, mock-logout]", staged.first())
        assertTrue(staged.last().startsWith("released after") && !staged.last().endsWith(" 0 events"))
    }

    @Test
    fun `with bail nothing starts after the first failure`() = runBlocking {
        val runner = E2eRunnerCliRunner(RunEnvironment(workDir = work))
        val streams = runner.collecting {
            // With one device, browse passes and pay fails, so logout never starts.
            runner.runScenarios("bail", scenarios(), 1, false, DevicePlatform.ANDROID, listOf("dev-c"), false, 0, true, null)
        }
        assertEquals(listOf("browse", "pay"), streams.events.filterIsInstance<LogEvent.ItemStarted>().map { it.name })
    }
}
