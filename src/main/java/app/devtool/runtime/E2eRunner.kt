/*
 * Declares the runner that the tool and the command-line example drive. Output comes out on three
 * shared flows (lines, results and parsed events), which callers subscribe to before starting a
 * run. The run methods suspend until done, and the read methods look up what a named run left on
 * disk.
 */
package app.devtool.runtime

import ge.devtool.app.model.DevicePlatform
import kotlinx.coroutines.flow.SharedFlow
import java.io.File

/** What [E2eRunner.loadSettings] leases out and [E2eRunner.saveSettings] takes back; null outside a guarded run. */
typealias SessionState = DriverBinding?

/** Runs flows, scenario suites and strength checks on devices and reads back what they left. */
interface E2eRunner {
    val events: SharedFlow<ReportLine>
    val results: SharedFlow<RunResult>
    val runEvents: SharedFlow<LogEvent>

    fun close()
    fun onOutput(line: String)
    suspend fun loadSettings(): SessionState
    suspend fun saveSettings(state: SessionState)
    suspend fun <T> runGuarded(tag: String, block: suspend () -> T): T

    suspend fun runBundle(
        flow: MutationFlow,
        deviceName: String,
        platform: DevicePlatform,
        deviceId: String,
        isWeb: Boolean,
        tag: String?,
        scopeName: String?,
        historyName: String?,
        options: MutationOptions,
    ): Int

    suspend fun runScenarios(
        runKey: String,
        scenarios: List<MutationScenario>,
        shardCount: Int,
        sharded: Boolean,
        platform: DevicePlatform,
        deviceIds: List<String>,
        isWeb: Boolean,
        retry: Int,
        bail: Boolean,
        historyName: String?,
    ): Int

    // onProgress defaults to doing nothing. The report is nullable, so callers must handle a check
    // that yields none.
    suspend fun runStrengthCheck(request: StrengthCheckRequest, onProgress: (DriverProgress) -> Unit = {}): CoverageReport?
    fun loadMutationReport(runName: String): CoverageReport?
    fun readCoverage(runName: String): CoverageReport?
    fun resolveFile(runName: String): File
    fun resolvePath(runName: String, hint: String?): File
    suspend fun clearOutputs(scopeName: String)
    fun deleteRunDir(runName: String)
}
