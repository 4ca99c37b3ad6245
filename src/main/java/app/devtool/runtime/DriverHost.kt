/*
 * Launches the devscenario program for one run and turns its output into callbacks. run builds the
 * argument list from the RunConfig, choosing the driver first, which may throw or fall back. It
 * then stages the scenarios' mocks, starts the process and reads standard output on the calling
 * thread. Each line goes to the plan's handlers in order, and finished flows are counted into
 * onProgress. Standard error goes to onLog, a watcher thread ends the process on timeout or
 * cancellation, and the mock lease is released whatever happens.
 */
package app.devtool.runtime

import ge.devtool.app.util.ProcessRunner
import java.io.File
import kotlin.concurrent.thread

/** The handlers that each line of the driver's standard output goes to, in order. */
class CommandPlan(val handlers: Array<(String) -> Unit>)

sealed interface Preflight {
    /** The SDK check a run on an in-app SDK driver must pass: what failed, and how to get past it. */
    data class Required(val message: String?, val hint: String) : Preflight
}

/** Runs the native driver program `devscenario` for one [RunConfig] and streams what it prints. */
class DriverHost(
    private val sdkState: ComponentState,
    private val driverState: ComponentState,
    private val sdkMessage: String?,
    private val preflight: Preflight,
    private val onLine: (String) -> Unit,
    private val onLog: (String) -> Unit,
    private val session: DriverSession?,
    private val onProgress: (DriverProgress) -> Unit,
) {
    /** Returns the driver's exit code; the driver is ended when the run is cancelled or its timeout passes. */
    fun run(config: RunConfig, plan: CommandPlan): Int {
        // The driver is chosen while the arguments are built, before any mocks are staged, so a
        // failed SDK check leaves nothing to release. An Android run starts like devscenario test
        // flow.yaml --driver UIAUTOMATOR_SHELL --platform android, followed by the options below.
        val args = listOf(ProcessRunner.resolveCommand("devscenario"), "test", config.flowPath, "--driver", selectDriver(config.platform)) +
            argumentsOf(config)
        // Mocks are staged only when the config has mockScopes. Ids from all scenarios are pooled
        // and deduplicated, so scenarios needing [a, b] and [b, c] stage [a, b, c].
        val lease = config.mockScopes?.invoke(config.runKey)?.stage(config.scenarios.orEmpty().flatMap { it.mockIds }.distinct())
        try {
            val process = ProcessBuilder(args).apply { config.workDir?.let { directory(File(it)) } }.start()
            // Standard error is drained on its own thread so the driver cannot stall on a full
            // error pipe while stdout is being read.
            thread(isDaemon = true) { process.errorStream.bufferedReader().forEachLine(onLog) }
            val deadline = System.currentTimeMillis() + config.timeoutMs
            // Polls every 100 ms. A timeout is announced as an output line before the kill, but a
            // cancellation is not. Killing the process ends its output, so the read loop below can
            // finish.
            thread(isDaemon = true) {
                while (process.isAlive) {
                    val timedOut = System.currentTimeMillis() > deadline
                    if (timedOut || config.isCancelled()) {
                        if (timedOut) onLine("❌ driver timed out after ${config.timeoutMs}ms")
                        process.destroyForcibly()
                        break
                    }
                    Thread.sleep(100)
                }
            }
            // Counts only FlowCompleted events, so the first finished flow reports completed = 1.
            var completed = 0
            process.inputStream.bufferedReader().forEachLine { line ->
                plan.handlers.forEach { it(line) }
                (LogEventParser.parseEvent(line, config.runKey) as? LogEvent.FlowCompleted)?.let {
                    onProgress(DriverProgress(++completed, it.name, it.status))
                }
            }
            // After a forced end this is whatever exit code the system gives the killed process.
            return process.waitFor()
        } finally {
            // Runs on every path, including a failure to start the process.
            lease?.close()
        }
    }

    /** The session's driver for [platform]; an in-app SDK driver whose SDK is missing fails the run or falls back. */
    private fun selectDriver(platform: DriverKind): String {
        // Without a session the defaults apply: the shell driver on Android and XCUITest on iOS,
        // with fallback on.
        val settings = session?.config ?: DriverSession.SessionConfig()
        val (requested, needsSdk, fallback) = when (platform) {
            DriverKind.ANDROID -> Triple(settings.androidMode.name, settings.androidMode == AndroidDriverMode.IN_APP_SDK, AndroidDriverMode.UIAUTOMATOR_SHELL.name)
                .also { onLine(DriverLabels.describeAndroidDriver(settings.androidMode, settings.autoFallback)) }
            DriverKind.IOS -> Triple(settings.iosMode.name, settings.iosMode == IosDriverMode.IN_APP_SDK, IosDriverMode.XCUITEST.name)
                .also { onLine(DriverLabels.describeIosDriver(settings.iosMode, settings.autoFallback)) }
        }
        // The requested driver is kept unless it is an in-app SDK mode and either the SDK or its
        // driver is not READY.
        if (!needsSdk || (sdkState == ComponentState.READY && driverState == ComponentState.READY)) return requested
        // The failure text prefers the preflight's own message, then the stored SDK message, then
        // a fixed text.
        val reason = when (preflight) {
            is Preflight.Required -> (preflight.message ?: sdkMessage ?: "the in-app SDK was not found in the app") to preflight.hint
        }
        // With fallback off, the run fails here with an IllegalStateException whose message joins
        // the reason and the hint.
        check(settings.autoFallback) { "${reason.first}. ${reason.second}" }
        onLine("⚠️ ${reason.first}: falling back to $fallback")
        return fallback
    }

    private fun argumentsOf(config: RunConfig): List<String> = buildList {
        // Adds a name and value pair only for non-null values, using the value's toString.
        fun option(name: String, value: Any?) = value?.let { addAll(listOf(name, it.toString())) }
        option("--platform", config.platform.name.lowercase())
        option("--output", config.coverageDir)
        option("--device", config.device)
        // An empty device list adds nothing; [a, b] becomes --devices a,b.
        option("--devices", config.deviceIds.takeIf { it.isNotEmpty() }?.joinToString(","))
        // Enum values pass as their names, so SHARDED with 3 devices gives --shard-mode SHARDED
        // --shard-count 3. Without a plan, neither option is added.
        option("--shard-mode", config.shards?.mode)
        option("--shard-count", config.shards?.deviceCount)
        if (config.web) add("--web")
        option("--timeout-ms", config.timeoutMs)
        option("--label", config.label)
        config.runOptions?.let {
            option("--retry", it.retry)
            if (it.bail) add("--bail")
            if (it.suiteRun) add("--suite")
        }
        // Each scenario repeats the option as name=path, for example --scenario
        // login=flows/login.yaml.
        config.scenarios?.forEach { option("--scenario", "${it.name}=${it.flowPath}") }
        config.options.hiddenElements.forEach { option("--hide", it) }
        config.mutationPlan?.forEach { option("--mutation", it) }
    }
}
