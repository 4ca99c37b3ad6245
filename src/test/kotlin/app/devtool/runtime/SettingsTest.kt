/*
 * Covers settings leases taken inside runGuarded and how an in-app SDK driver mode meets the SDK
 * status store. It also covers clearing outputs and deleting run folders by name.
 * SdkStatusStore.status is global, so it is reset after each test.
 */
package app.devtool.runtime

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class SettingsTest {
    @TempDir
    lateinit var work: File

    @AfterEach
    fun resetSdkStatus() {
        SdkStatusStore.status.value = SdkStatus()
    }

    @Test
    fun `a guarded run leases its session's settings and its runs use them`() = runBlocking {
        val runner = E2eRunnerCliRunner(RunEnvironment(workDir = work))
        // Outside runGuarded, loadSettings gives null, and saving null is accepted without error.
        assertNull(runner.loadSettings())
        runner.saveSettings(null)
        val streams = runner.collecting {
            runner.runGuarded("sdk") {
                val lease = runner.loadSettings()!!
                // A nested runGuarded sees the same driver object as the outer lease, so nesting
                // shares the lease.
                runner.runGuarded("nested") { assertSame(lease.driver, runner.loadSettings()!!.driver) }
                // Setting the driver's config changes what the next run uses; the lines below show
                // IN_APP_SDK as the requested mode.
                lease.driver.config = lease.config.copy(androidMode = AndroidDriverMode.IN_APP_SDK)
                runner.run("sdk", "launchApp: com.example.shop\n", "emulator-5564")
                runner.saveSettings(lease)
                // After saveSettings(lease), the leased driver reads UIAUTOMATOR_SHELL again, so
                // the IN_APP_SDK override does not outlive the save.
                assertEquals(AndroidDriverMode.UIAUTOMATOR_SHELL, lease.driver.config.androidMode)
            }
        }
        assertTrue("android driver (requested): IN_APP_SDK (target app hosts the WS server)" in streams.lines, streams.lines.toString())
        assertTrue("devscenario: android driver IN_APP_SDK" in streams.lines)
    }

    @Test
    fun `a missing SDK fails an in-app SDK run unless auto fallback is on`() = runBlocking {
        val runner = E2eRunnerCliRunner(RunEnvironment(workDir = work))
        // With the SDK marked MISSING, a run with autoFallback off returns -1 and logs the message
        // with setup advice. The second copy starts from lease.config, so autoFallback takes its
        // value there; that run falls back to UIAUTOMATOR_SHELL with a warning and exits 0.
        SdkStatusStore.status.value = SdkStatus(sdkState = ComponentState.MISSING, driverMessage = "No SDK in com.example.shop")
        val streams = runner.collecting {
            runner.runGuarded("sdk") {
                val lease = runner.loadSettings()!!
                lease.driver.config = lease.config.copy(androidMode = AndroidDriverMode.IN_APP_SDK, autoFallback = false)
                assertEquals(-1, runner.run("sdk", "launchApp: com.example.shop\n", "emulator-5564"))
                lease.driver.config = lease.config.copy(androidMode = AndroidDriverMode.IN_APP_SDK)
                assertEquals(0, runner.run("sdk", "launchApp: com.example.shop\n", "emulator-5564"))
            }
        }
        assertTrue(streams.lines.any { it.startsWith("❌ No SDK in com.example.shop. Add the Dev Scenario SDK") }, streams.lines.toString())
        assertTrue("⚠️ No SDK in com.example.shop: falling back to UIAUTOMATOR_SHELL" in streams.lines)
    }

    @Test
    fun `outputs and run folders are cleared by name`() = runBlocking {
        val runs = work.resolve("runs")
        val runner = E2eRunnerCliRunner(RunEnvironment(workDir = runs))
        val run = runs.resolve("nightly").apply { mkdirs() }
        run.resolve("preview.png").writeText("png")
        run.resolve("run.json").writeText("{}")
        // clearOutputs removes preview.png but keeps run.json.
        runner.clearOutputs("nightly")
        assertEquals(listOf("run.json"), run.list()!!.toList())
        val kept = listOf(work.resolve("x"), runs.resolve(".hidden")).onEach { it.mkdirs() }
        // deleteRunDir leaves a path escaping the runs folder, a hidden name and an unknown name
        // alone. Only the plain existing run folder is removed.
        runner.deleteRunDir("../x")
        runner.deleteRunDir(".hidden")
        runner.deleteRunDir("never-ran")
        assertTrue(kept.all { it.isDirectory })
        runner.deleteRunDir("nightly")
        assertFalse(run.exists())
    }
}
