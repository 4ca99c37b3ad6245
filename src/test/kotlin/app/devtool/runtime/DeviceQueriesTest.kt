/*
 * Runs flows through the runner and then checks the device queries. ForegroundAppDetector reports
 * the app a flow last launched on a serial. The locale query from AppLanguageDetector returns the
 * flow's locale only while the shared session is opted in. SessionHolder's session is global, so
 * the AfterEach restores a default session to keep tests apart.
 */
package app.devtool.runtime

import ge.devtool.app.model.DevicePlatform.ANDROID
import ge.devtool.app.model.DevicePlatform.IOS
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DeviceQueriesTest {
    @TempDir
    lateinit var work: File

    @AfterEach
    fun optOut() {
        SessionHolder.session().value = SessionHolder.Session()
    }

    @Test
    fun `the app a flow launched is in front and its stored locale can be read once opted in`() = runBlocking {
        val runner = E2eRunnerCliRunner(RunEnvironment(workDir = work))
        runner.run("shop", "appId: com.example.shop\nlocale: fr-FR\n---\nlaunchApp\n", device = "emulator-5560")
        assertEquals("com.example.shop", ForegroundAppDetector.detect("emulator-5560", ANDROID))
        // The query is a function that is called again after each run, so its answer follows the
        // latest run and session state rather than a captured value.
        val locale = AppLanguageDetector.createLocaleQuery("com.example.shop", ANDROID, "emulator-5560")
        assertNull(locale())
        SessionHolder.session().value = SessionHolder.Session(LocaleQueryStatus.OPTED_IN)
        assertEquals("fr-FR", locale())

        runner.run("blank", "appId: com.example.shop\nlocale:\n---\nlaunchApp\n", device = "emulator-5560")
        // A blank locale header reads back as null, not as an empty string.
        assertNull(locale())
        // The run is passed device "other", but afterwards emulator-5560 has no app in front. So
        // the stopApp took effect on the serial named by the script's device line.
        runner.run("home", AppIdResolver.prependDeviceLine(AppIdResolver.prependStopApp("appId: com.example.shop\n---\n"), "emulator-5560"), device = "other")
        assertNull(ForegroundAppDetector.detect("emulator-5560", ANDROID))
        assertNull(ForegroundAppDetector.detect("emulator-0000", ANDROID))
    }

    @Test
    fun `on iOS the first app that is not Apple's is in front`() = runBlocking {
        // The flow launches com.example.ios on SIM-1, so only that simulator reports it in front.
        E2eRunnerCliRunner(RunEnvironment(workDir = work)).run("ios", "iOSAppId: com.example.ios\n---\nlaunchApp\n", "SIM-1", IOS)
        assertEquals("com.example.ios", ForegroundAppDetector.detect("SIM-1", IOS))
        assertNull(ForegroundAppDetector.detect("SIM-0", IOS))
    }
}
