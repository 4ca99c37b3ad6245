/*
 * Runs flows, scenario suites and strength checks through a driver host on the IO dispatcher. It
 * publishes three shared flows: redacted output lines, one result per run, and parsed run events.
 * runBundle, runScenarios and runStrengthCheck each build a RunConfig and pass it to runCli, which
 * prepares the coverage directory and line handlers, builds the host, runs it and then emits the
 * result. Work directory and timeout are read from configSupplier on each call, so they follow the
 * current settings. runGuarded records a session under a tag, and createDriverHost hands that
 * session to the host when the flow name equals the tag.
 */
package app.devtool.runtime

import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.SecretRedaction
import ge.devtool.app.storage.supervisedScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Runs flows, scenario suites and strength checks on the native driver host, streaming output
 * lines as [E2eRunner.events], results as [E2eRunner.results] and parsed run events as
 * [E2eRunner.runEvents].
 */
class E2eRunnerCliRunner(
    private val settings: RunEnvironment = RunEnvironment.default(),
    private val configSupplier: () -> RunEnvironment = { settings },
    private val tagSupplier: () -> String? = { null },
    private val workDirSupplier: () -> File? = { null },
    private val mockRegistry: SessionHolder = SessionHolder.Default,
) : E2eRunner {

    // With no replay, lines emitted while nobody collects are lost. Once subscribers fall 500
    // lines behind, emit suspends the emitter.
    private val eventFlow = MutableSharedFlow<ReportLine>(extraBufferCapacity = 500)

    // Used as the RunEventSink transform in runCli. Lines emitted straight to eventFlow elsewhere
    // in this class do not pass through it.
    private fun redactEvent(event: ReportLine): ReportLine =
        event.copy(line = SecretRedaction.redact(event.line))

    override val events: SharedFlow<ReportLine> = eventFlow.asSharedFlow()

    private val resultFlow = MutableSharedFlow<RunResult>(extraBufferCapacity = 50)

    override val results: SharedFlow<RunResult> = resultFlow.asSharedFlow()

    // handleLine uses tryEmit, so once 8,000 events wait on slow subscribers, further events are
    // dropped with a warning and the line handler never blocks.
    private val runEventFlow = MutableSharedFlow<LogEvent>(extraBufferCapacity = 8_000)

    override val runEvents: SharedFlow<LogEvent> = runEventFlow.asSharedFlow()

    private val scope = supervisedScope()

    override fun close() {}

    /** Output lines are not forwarded by this runner. */
    override fun onOutput(line: String) {}

    override suspend fun loadSettings(): SessionState = suspendCoroutineUninterceptedOrReturn { ResourceLeases.acquire(it) }

    override suspend fun saveSettings(state: SessionState) {
        ResourceLeases.release(state)
    }

    // deleteRunDir acts only on run names this pattern matches.
    private val runNamePattern = IdentifierPatterns.getPattern()

    // Keyed by tag. A tag maps to at most one session, and a later runGuarded with the same tag
    // replaces the earlier entry.
    private val activeRuns = ConcurrentHashMap<String, DriverSession>()

    /** The session inherited from the calling context, or a fresh one. */
    suspend fun obtainRunState(): DriverSession {
        // Reuses the session installed by an enclosing runGuarded, so nested guarded blocks share
        // one session. A LeaseKey holding a null session falls through to a new one.
        coroutineContext[LeaseKey]?.let { inherited ->
            inherited.session?.let { return it }
        }
        return DriverSession()
    }

    /** Registers the scope's session as active under [tag], and removes it when the block ends. */
    override suspend fun <T> runGuarded(tag: String, block: suspend () -> T): T {
        val session = obtainRunState()
        activeRuns[tag] = session
        return try {
            // Installing LeaseKey makes obtainRunState, called anywhere inside block, return this
            // same session.
            withContext(LeaseKey(session)) { block() }
        } finally {
            // The two-argument remove drops the entry only if it still maps to this session, so a
            // newer registration under the same tag survives.
            activeRuns.remove(tag, session)
        }
    }

    private val cacheDir: File get() = ArtifactDirs.cacheDir()

    override suspend fun runBundle(
        flow: MutationFlow,
        deviceName: String,
        platform: DevicePlatform,
        deviceId: String,
        isWeb: Boolean,
        tag: String?,
        scopeName: String?,
        historyName: String?,
        options: MutationOptions,
    ): Int {
        val env = configSupplier()
        // The file is named after the flow, in a directory of this run's own, so concurrent runs of
        // the same flow don't share it. Both are deleted in finally even when the run fails.
        val tmp = Files.createTempDirectory(cacheDir.toPath(), "run").toFile().resolve("${flow.name}.ds")
            .also { ArtifactDirs.write(it, flow.body) }
        try {
            val config = RunConfig(
                flowPath = tmp.absolutePath,
                device = deviceName,
                runKey = flow.name,
                coverageDir = resolvePath(flow.name, tag ?: historyName).absolutePath,
                platform = DriverLabels.driverFor(platform),
                label = deviceId,
                web = isWeb && platform == DevicePlatform.IOS,
                timeoutMs = env.timeoutMs,
                scoped = tag != null,
                options = options,
            )
            val code = runCli(flow.name, config)
            // Coverage is named only for tagged runs, after runCli returns and whatever the exit
            // code. The scope falls back to the flow name.
            tag?.let { nameCoverage(it, flow.displayName, scopeName ?: flow.name) }
            return code
        } finally {
            // Removes the per-run temp directory created above, not just the flow file.
            tmp.parentFile.deleteRecursively()
        }
    }

    // Negative retry counts are clamped to 0, so retry = -3 becomes RunOptions(bail, 0).
    override suspend fun runScenarios(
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
    ): Int = runCli(
        runKey,
        buildScenarioConfig(
            runKey,
            scenarios,
            RunDeviceTargets.fromSerials(deviceIds, sharded, shardCount),
            platform,
            isWeb,
            RunOptions(bail, retry.coerceAtLeast(0)),
            historyName,
        ),
    )

    // The flow path is the run key itself rather than a file. The label is replaced by the
    // caller's value, historyName in runScenarios, and suiteRun is forced on.
    fun buildScenarioConfig(
        runKey: String,
        scenarios: List<MutationScenario>,
        targets: RunDeviceTargets,
        platform: DevicePlatform,
        isWeb: Boolean,
        runOptions: RunOptions,
        label: String?,
    ): RunConfig = baseConfig(runKey, runKey, targets, platform, isWeb).copy(
        label = label,
        runOptions = runOptions.copy(suiteRun = true),
        scenarios = scenarios,
        mockScopes = ::mockScopeOf,
    )

    /** A mock scope for [runKey]: staging the registry's mocks for a set of ids yields a lease that releases them. */
    private fun mockScopeOf(runKey: String): MockRunScope = MockRunScope { ids ->
        val release = mockRegistry.register(runKey, ids)
        // The registry's release callback runs when the lease is released.
        MockLease { release() }
    }

    private fun baseConfig(
        runKey: String,
        flowPath: String,
        targets: RunDeviceTargets,
        platform: DevicePlatform,
        isWeb: Boolean,
    ): RunConfig {
        val env = configSupplier()
        // Coverage always lands in workDir/runKey here, unlike runBundle, which honours a tag or
        // history name.
        val coverageDir = env.workDir.resolve(runKey).absolutePath
        return RunConfig(
            flowPath = flowPath,
            device = targets.deviceSerial,
            deviceIds = targets.deviceSerials,
            runKey = runKey,
            coverageDir = coverageDir,
            shards = targets.shardMode,
            platform = DriverLabels.driverFor(platform),
            web = isWeb && platform == DevicePlatform.IOS,
            timeoutMs = env.timeoutMs,
        )
    }

    /** Runs [config] on the driver host and streams its output. Returns the exit code, or -1 on failure. */
    private suspend fun runCli(
        flowName: String,
        config: RunConfig,
        onProgress: (DriverProgress) -> Unit = {},
        emitConsole: (String) -> Unit = {},
    ): Int = withContext(Dispatchers.IO) {
        // Start time for the duration reported in RunResult on both success and failure.
        val started = System.currentTimeMillis()
        val sink = RunEventSink(scope, ::redactEvent) { eventFlow.emit(it) }
        try {
            // A non-null value aborts the run before any artifact is prepared. Its text becomes
            // the failure message, and the run reports -1.
            val blocked = tagSupplier()
            if (blocked != null) throw IllegalStateException(blocked)

            val timings = TimingSummary()
            val plan = prepareArtifacts(flowName, config, timings, sink)
            val host = createDriverHost(flowName, sink, onProgress)
            // Captured so the host can poll isCancelled. Without a Job in the context the run is
            // never seen as cancelled.
            val job = coroutineContext[Job]
            val workDir = workDirSupplier()?.absolutePath
            val runConfig = config.copy(
                workDir = workDir,
                isCancelled = { job != null && !job.isActive },
            )
            val exitCode = host.run(runConfig, plan)
            // If the coroutine was cancelled while the host ran, this throws
            // CancellationException, so no result is emitted.
            coroutineContext.ensureActive()

            // Failures building the slow-command report are swallowed so they cannot turn a
            // finished run into -1.
            runCatching {
                timings.slowCommandReport(config.coverageDir).forEach { sink.emit(ReportLine(flowName, it)) }
            }
            // Flushing before the result is emitted puts buffered output lines ahead of the
            // RunResult.
            sink.flush()

            resultFlow.emit(RunResult(flowName, exitCode, System.currentTimeMillis() - started, config.coverageDir))
            exitCode
        } catch (t: CancellationException) {
            // Cancellation is rethrown untouched, so it is never reported as a failed run.
            throw t
        } catch (t: Exception) {
            // An exception raised because the job was cancelled rethrows cancellation here instead
            // of being reported as -1.
            coroutineContext.ensureActive()
            sink.flush()
            // The message is escaped, then redacted, and handed to emitConsole. runStrengthCheck
            // uses that callback to capture the failure text.
            val msg = SecretRedaction.redact(TextEscaper.escape(t.message))
            emitConsole(msg)
            eventFlow.emit(ReportLine(flowName, "❌ $msg"))
            resultFlow.emit(RunResult(flowName, -1, System.currentTimeMillis() - started, config.coverageDir))
            -1
        } finally {
            // Runs on every path, including cancellation.
            sink.close()
        }
    }

    /** Creates the coverage directory and an empty bottlenecks log, and builds the line handlers for the run. */
    private suspend fun prepareArtifacts(
        flowName: String,
        config: RunConfig,
        timings: TimingSummary,
        sink: RunEventSink,
    ): CommandPlan {
        // With a null coverageDir, no directory or bottlenecks log is created, and the parser gets
        // null for both.
        config.coverageDir?.let { File(it).mkdirs() }
        eventFlow.emit(ReportLine(flowName, "native artifacts: ${config.coverageDir}"))
        val bottlenecksLog = config.coverageDir?.let { dir ->
            File(dir).resolve("bottlenecks.log").also { log ->
                log.parentFile?.mkdirs()
                // Truncates a bottlenecks log left by an earlier run in the same directory.
                log.writeText("")
            }
        }
        bottlenecksLog?.let {
            eventFlow.emit(ReportLine(flowName, "native bottlenecks log: ${it.absolutePath}"))
        }
        val parser = LogEventParser(
            flowName,
            bottlenecksLog,
            timings,
            config.coverageDir?.let { File(it) },
            configSupplier().bottleneckTracing,
        )
        // The plan carries a single handler, called once per output line of the host.
        return CommandPlan(arrayOf<(String) -> Unit>({ line -> handleLine(parser, sink, flowName, line) }))
    }

    private fun handleLine(
        parser: LogEventParser,
        sink: RunEventSink,
        flowName: String,
        line: String,
    ) {
        // Each line is parsed twice: into report lines for the sink, and into at most one run
        // event for runEventFlow.
        parser.parseLine(line).forEach { sink.emit(it) }
        val event = LogEventParser.parseEvent(line, flowName)
        if (event != null && !runEventFlow.tryEmit(event)) {
            AppLogger.w(
                "E2eRunnerCliRunner",
                "Run event dropped, the event buffer is full: ${event::class.simpleName} ${event.name}",
            )
        }
    }

    /** Reports the SDK and driver status, then builds the driver host for the run. */
    private suspend fun createDriverHost(
        flowName: String,
        sink: RunEventSink,
        onProgress: (DriverProgress) -> Unit,
    ): DriverHost {
        // A snapshot taken when the host is built. Status changes during the run are not seen by
        // this host.
        val status = SdkStatusStore.status.value
        eventFlow.emit(ReportLine(flowName, DriverLabels.describe(status.sdkState, status.sdkMessage)))
        eventFlow.emit(ReportLine(flowName, DriverLabels.describe(status.driverState, status.driverMessage)))
        // session is found only when runGuarded was called with the flow name as its tag.
        // Otherwise the host gets null.
        return DriverHost(
            sdkState = status.sdkState,
            driverState = status.driverState,
            sdkMessage = status.sdkMessage,
            preflight = Preflight.Required(
                status.driverMessage,
                "Add the Dev Scenario SDK to the app, or choose Driver in Settings \u203a Driver to skip this check.",
            ),
            onLine = { line -> sink.emit(ReportLine(flowName, line)) },
            onLog = { logInfo(it) },
            session = activeRuns[flowName],
            onProgress = onProgress,
        )
    }

    /** Logs driver host output at INFO. */
    private fun logInfo(line: String) = AppLogger.i("E2eRunnerCliRunner", line)

    /** Writes the coverage under [scopeName] in the work directory. */
    private suspend fun nameCoverage(scopeName: String, runName: String, flowName: String) {
        // Failures are logged, not thrown, so runBundle still returns the run's exit code.
        withContext(Dispatchers.IO) {
            try {
                CoverageReader.write(configSupplier().workDir.resolve(scopeName), runName, flowName)
            } catch (e: Exception) {
                AppLogger.e("E2eRunnerCliRunner", "Couldn't name the coverage under $scopeName", e)
            }
        }
    }

    override suspend fun runStrengthCheck(
        request: StrengthCheckRequest,
        onProgress: (DriverProgress) -> Unit,
    ): CoverageReport? {
        val coverageDir = configSupplier().workDir.resolve(request.name)
        // A report left by an earlier run of this name is removed, so it is never read back as this run's.
        coverageDir.resolve("mutation.json").delete()
        val flowFile = cacheDir.resolve("${request.name}.ds")
        // With a scenario, no flow body is written, but the config still points at this path.
        if (request.scenario == null) {
            ArtifactDirs.write(flowFile, request.flow.body)
        }
        try {
            var failure: String? = null
            val devices = request.deviceIds
            // One id sets device and leaves deviceIds empty. Two or more set deviceIds and leave
            // device null. No ids leaves both unset.
            val config = RunConfig(
                flowPath = flowFile.absolutePath,
                device = devices.singleOrNull(),
                deviceIds = devices.takeIf { it.size > 1 } ?: emptyList(),
                runKey = request.name,
                coverageDir = coverageDir.absolutePath,
                platform = DriverLabels.driverFor(request.platform),
                label = request.label,
                web = request.isWeb && request.platform == DevicePlatform.IOS,
                timeoutMs = configSupplier().timeoutMs,
                mutationPlan = request.mutationPlan,
                scenarios = request.scenario?.let { listOf(it) },
            )
            // The trailing lambda captures runCli's failure message for the exception below.
            val exitCode = runCli(request.name, config, onProgress) { failure = it }
            val report = readMutationReport(coverageDir)
            // A report found wins even on a nonzero exit. No report with exit 0 returns null, and
            // no report with a nonzero exit throws.
            if (report == null && exitCode != 0) {
                throw IllegalStateException(failure ?: "Strength check failed (exit $exitCode)")
            }
            return report
        } finally {
            // Deleted even when the check throws.
            flowFile.delete()
        }
    }

    override fun loadMutationReport(runName: String): CoverageReport? =
        readMutationReport(configSupplier().workDir.resolve(runName))

    override fun readCoverage(runName: String): CoverageReport? {
        val store = resolveFile(runName)
        // Any read failure becomes null after a warning.
        return runCatching { CoverageReader.read(store) }
            .onFailure { AppLogger.w("E2eRunnerCliRunner", "No readable coverage in $store: ${it.message}") }
            .getOrNull()
    }

    /** Where a run's coverage lives on disk. */
    override fun resolveFile(runName: String): File = configSupplier().workDir.resolve(runName)

    /** Resolves the coverage directory for a run, under [hint] when one is given. */
    override fun resolvePath(runName: String, hint: String?): File = configSupplier().workDir.resolve(hint ?: runName)

    /** Clears the staged previews of [scopeName] in the work directory. */
    override suspend fun clearOutputs(scopeName: String) {
        withContext(Dispatchers.IO) { StagedPreviews.clear(configSupplier().workDir, scopeName) }
    }

    /** Best-effort removal of a run's whole coverage tree; names that don't match [runNamePattern] are ignored. */
    override fun deleteRunDir(runName: String) {
        // Names that fail the pattern are ignored without a log entry.
        if (!runNamePattern.matches(runName)) return
        val tree = resolveFile(runName)
        // deleteRecursively may remove part of the tree before returning false; the remainder is
        // only logged.
        if (tree.exists() && !tree.deleteRecursively()) {
            AppLogger.w("E2eRunnerCliRunner", "Couldn't delete $tree")
        }
    }

    /** The mutation report the run wrote into [coverageDir]. */
    private fun readMutationReport(coverageDir: File, name: String = "mutation.json"): CoverageReport? =
        runCatching { CoverageParser.parse(coverageDir.resolve(name).readText()) }
            .onFailure { AppLogger.w("E2eRunnerCliRunner", "No $name in $coverageDir: ${it.message}") }
            .getOrNull()
}
