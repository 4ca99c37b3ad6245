/*
 * Checks that RunScanner reads finished runs back from disk. It finds the artifact folder from
 * streamed lines, loads results, metadata, artifact files and combined text, and reads the status
 * alone. The second test hand-writes a folder holding only run.json to show what loading builds
 * from that file.
 */
package app.devtool.runtime

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RunScannerTest {
    @TempDir
    lateinit var work: File

    @Test
    fun `a finished run is found from its lines and read back`() = runBlocking {
        val runner = E2eRunnerCliRunner(RunEnvironment(workDir = work))
        // The empty "tapOn: " target fails the flow. takeScreenshot leaves cart.png.
        val streams = runner.collecting { runner.run("cart", "appId: com.example.shop\n---\nlaunchApp\ntakeScreenshot: cart\ntapOn: \n", "emulator-5562") }
        val dir = RunScanner.findArtifactDir(streams.lines)!!
        assertEquals(work.resolve("cart").absolutePath, dir)
        val run = RunScanner.loadRun(dir)!!
        assertEquals(listOf("Flow cart" to "FAILED"), run.results.map { it.name to it.status })
        assertTrue(run.results.single().sourcePath.endsWith("cart.ds"))
        // durationMs is copied from the loaded metadata because it varies between runs. The other
        // fields pin the flow id, name, serial and status.
        assertEquals(FlowMetadata("cart", "cart", "emulator-5562", "FAILED", run.metadata.durationMs), run.metadata)
        // Artifacts list the failed command's image, marked with ❌, before the named screenshot.
        assertEquals(listOf("❌ cmd-3.png", "cart.png"), run.artifacts.map { it.relativePath })
        assertTrue("==== run.json ====" in run.allText && "==== events.jsonl ====" in run.allText)
        assertEquals("FAILED", RunScanner.loadRunStatus(dir)!!.status)
        // A folder that does not exist gives null instead of throwing.
        assertNull(RunScanner.loadRun(work.resolve("missing").path))
    }

    @Test
    fun `a folder with only run json gives its flows`() {
        val dir = work.resolve("manual").apply { mkdirs() }
        dir.resolve("run.json").writeText("""{"flows":[{"flowId":"f1","status":"PASSED","durationMs":1200,"sourcePath":"/flows/f1.ds"}]}""")
        val run = RunScanner.loadRun(dir.path)!!
        // From run.json alone the name gets a "Flow " prefix and status PASSED appears as
        // COMPLETED in results, while metadata keeps PASSED and the duration.
        assertEquals(listOf(FlowResult("Flow f1", "COMPLETED", "/flows/f1.ds")), run.results)
        assertEquals(FlowMetadata(flowId = "f1", status = "PASSED", durationMs = 1200), run.metadata)
        assertEquals(RunStatus("PASSED", 1200), RunScanner.loadRunStatus(dir.path))
        // findArtifactDir returns the line naming the folder and passes over the plain "done"
        // line.
        assertEquals(dir.path, RunScanner.findArtifactDir(listOf("done", dir.path)))
    }
}
