/*
 * Drives runBundle end to end through the run helper while Streams collects lines, LogEvents and
 * RunResults. The tests cover the artifact folder output, secret masking, failure details with a
 * hierarchy dump, slow-command tracing, a run blocked before start, a driver timeout, and two
 * overlapping runs of one flow name on different devices.
 */
package app.devtool.runtime

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class RunBundleTest {
    @TempDir
    lateinit var work: File

    @Test
    fun `a flow runs on the driver and streams its lines, run events and result`() = runBlocking {
        // bottleneckTracing is what makes the bottlenecks log line, the slow-command lines,
        // bottlenecks.log and timing-summary.json checked below appear.
        val runner = E2eRunnerCliRunner(RunEnvironment(workDir = work, bottleneckTracing = true))
        var code = 0
        // "wait: 1600" is there to be reported as slow. The unknown "frobnicate" makes the flow
        // fail. The inputText value is a password to check masking.
        val flow = "appId: com.example.shop\n---\nlaunchApp\ninputText: password=hunter2\nwait: 1600\ntapOn: Login\nfrobnicate\n"
        val streams = runner.collecting { code = runner.run("checkout", flow) }
        val text = streams.lines.joinToString("\n")
        val dir = work.resolve("checkout")
        assertTrue("native artifacts: ${dir.absolutePath}" in text)
        assertTrue("native bottlenecks log: " in text && "native status: READY" in text)
        // The value after password= shows as *** and the raw text occurs in no streamed line.
        assertTrue("✅ tapOn: Login" in text && "✅ inputText: password=***" in text && "hunter2" !in text, text)
        assertTrue("❌ frobnicate" in text && "Unknown command: frobnicate" in text, text)
        // A failing command's output includes a hierarchy dump explaining that no element matched.
        assertTrue("hierarchy (no element matches the command)" in text && "<node text=\"Login\"/>" in text, text)
        assertTrue("⏱ slow wait: 1600 line 4 took" in text && "── ⏱ Slowest commands ──" in text, text)
        assertTrue("⏱ slow wait: 1600" in dir.resolve("bottlenecks.log").readText())
        assertTrue(dir.resolve("timing-summary.json").isFile)
        assertIs<LogEvent.FlowStarted>(streams.events.first())
        // A failed flow ends the event stream with FlowCompleted status FAILED, returns exit code
        // 1, and emits exactly one result carrying the same code.
        assertEquals("FAILED", (streams.events.last() as LogEvent.FlowCompleted).status)
        assertEquals(1, code)
        assertEquals(listOf(1), streams.results.map { it.exitCode })
    }

    @Test
    fun `a blocked run ends at once with the reason`() = runBlocking {
        // A tagSupplier that returns text blocks the run. It exits with -1, the last line is that
        // text after ❌, and one result with -1 is still emitted.
        val runner = E2eRunnerCliRunner(RunEnvironment(workDir = work), tagSupplier = { "device busy" })
        var code = 0
        val streams = runner.collecting { code = runner.run("blocked", "launchApp: com.example.shop\n") }
        assertEquals(-1, code)
        assertEquals("❌ device busy", streams.lines.last())
        assertEquals(-1, streams.results.single().exitCode)
    }

    @Test
    fun `a driver still running when the timeout passes is ended`() = runBlocking {
        // timeoutMs is far below the 20000 ms wait, so the run must end through the timeout, with
        // a nonzero code and a duration well under the wait.
        val runner = E2eRunnerCliRunner(RunEnvironment(workDir = work, timeoutMs = 1_000))
        var code = 0
        val streams = runner.collecting { code = runner.run("hang", "wait: 20000\n") }
        assertTrue("❌ driver timed out after 1000ms" in streams.lines)
        assertTrue(code != 0 && streams.results.single().durationMs < 10_000)
    }

    @Test
    fun `the same flow runs on two devices at once`() = runBlocking {
        val runner = E2eRunnerCliRunner(RunEnvironment(workDir = work))
        val firstStarted = CompletableDeferred<Unit>()
        // The listener runs on Unconfined so it is subscribed before either run starts. The second
        // run waits for the first FlowStarted, making both runs of "twice" overlap. Exit codes of
        // 0 for both show that a shared name does not block the other device.
        launch(Dispatchers.Unconfined) { runner.runEvents.first { it is LogEvent.FlowStarted }; firstStarted.complete(Unit) }
        val codes = listOf(
            async { runner.run("twice", "wait: 200\n", "emulator-5554") },
            async { firstStarted.await(); runner.run("twice", "wait: 200\n", "emulator-5556") },
        ).awaitAll()
        assertEquals(listOf(0, 0), codes)
    }
}
