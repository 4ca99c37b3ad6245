/*
 * Runs strength checks. The report marks Login, which the flow taps, as KILLED and Settings, which
 * it never touches, as SURVIVED. The report is saved and can be read back by name. A check that
 * fails without a report throws IllegalStateException. A tagged runBundle writes coverage that can
 * be read by its tag.
 */
package app.devtool.runtime

import ge.devtool.app.model.DevicePlatform
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class StrengthCheckTest {
    @TempDir
    lateinit var work: File

    private val flow = MutationFlow("login", "Login flow", "appId: com.example.shop\n---\nlaunchApp\ntapOn: Login\nassertVisible: Welcome\n")

    private fun request(scenario: MutationScenario? = null) =
        StrengthCheckRequest("strength", flow, scenario, listOf("emulator-5556"), DevicePlatform.ANDROID, null, false, listOf("Login", "Settings"))

    @Test
    fun `a strength check kills the mutations the flow notices and reads the report back`() = runBlocking {
        val runner = E2eRunnerCliRunner(RunEnvironment(workDir = work))
        val progress = mutableListOf<DriverProgress>()
        val report = runner.runStrengthCheck(request()) { progress += it }
        assertEquals(listOf("Login" to "KILLED", "Settings" to "SURVIVED"), report!!.entries.map { it.name to it.status })
        // The progress callback fires once per mutation, with the completed count rising 1 then 2.
        assertEquals(listOf(1, 2), progress.map { it.completed })
        assertEquals(report, runner.loadMutationReport("strength"))
    }

    @Test
    fun `a check that leaves no report and fails throws, even after an earlier report`() = runBlocking {
        val runner = E2eRunnerCliRunner(RunEnvironment(workDir = work))
        runner.runStrengthCheck(request()) {}
        val blocked = E2eRunnerCliRunner(RunEnvironment(workDir = work), tagSupplier = { "device busy" })
        // A blocked check throws with the tag supplier's text as its message, even though the same
        // work folder already holds an earlier report.
        assertEquals("device busy", assertFailsWith<IllegalStateException> { blocked.runStrengthCheck(request()) }.message)
        val missing = MutationScenario("gone", work.resolve("gone.ds").path)
        // A scenario whose file was never written fails with exit 1 and throws, instead of
        // returning the earlier report.
        val error = assertFailsWith<IllegalStateException> { runner.runStrengthCheck(request(missing)) }
        assertEquals("Strength check failed (exit 1)", error.message)
    }

    @Test
    fun `a tagged run names its coverage under the tag`() = runBlocking {
        val runner = E2eRunnerCliRunner(RunEnvironment(workDir = work))
        runner.runBundle(flow, "emulator-5556", DevicePlatform.ANDROID, "emulator-5556", false, "nightly", null, null, MutationOptions(listOf("Welcome")))
        val coverage = runner.readCoverage("nightly")!!
        assertEquals("Login flow" to "login", coverage.runName to coverage.flowName)
        assertEquals(listOf("PASSED", "PASSED", "FAILED"), coverage.entries.map { it.status })
        // A tag that never ran gives null.
        assertNull(runner.readCoverage("never-ran"))
    }
}
