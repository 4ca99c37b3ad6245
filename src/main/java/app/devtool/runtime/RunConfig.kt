/*
 * Holds the settings passed between the runner and DriverHost. RunEnvironment fixes where runs
 * write and a default timeout of 10 × 60 000 = 600 000 ms. RunConfig describes one driver run:
 * DriverHost turns most of its fields into devscenario options, stages mocks through mockScopes
 * and polls isCancelled. The remaining types describe flows, scenarios, hidden elements and
 * strength checks.
 */
package app.devtool.runtime

import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppPaths
import java.io.File

/** Where runs write their output, how long one may take, and whether failures show the hierarchy around them. */
data class RunEnvironment(
    val workDir: File,
    val timeoutMs: Long = 10 * 60_000L,
    val bottleneckTracing: Boolean = false,
) {
    companion object {
        /**
         * The default work folder is runs under the app data folder, which AppPaths creates when
         * needed.
         */
        fun default(): RunEnvironment = RunEnvironment(AppPaths.appDataDir().resolve("runs"))
    }
}

/** Everything the driver host needs for one driver run. */
data class RunConfig(
    val flowPath: String,
    val device: String?,
    val runKey: String,
    val coverageDir: String?,
    val platform: DriverKind,
    val label: String? = null,
    val web: Boolean,
    val timeoutMs: Long,
    val deviceIds: List<String> = emptyList(),
    val shards: ShardPlan? = null,
    val scoped: Boolean = false,
    val options: MutationOptions = MutationOptions(),
    val runOptions: RunOptions? = null,
    val scenarios: List<MutationScenario>? = null,
    val mockScopes: ((String) -> MockRunScope)? = null,
    val mutationPlan: List<String>? = null,
    val workDir: String? = null,
    val isCancelled: () -> Boolean = { false },
)

/**
 * DriverHost passes retry as --retry, and adds --bail and --suite only when those flags are true.
 */
data class RunOptions(val bail: Boolean, val retry: Int, val suiteRun: Boolean = false)

enum class ShardMode { SHARDED, UNSHARDED }

/**
 * DriverHost passes mode by its enum name and deviceCount as the shard count.
 */
data class ShardPlan(val mode: ShardMode, val deviceCount: Int)

/** A flow script: [name] keys its files, [displayName] names it to people. */
data class MutationFlow(val name: String, val displayName: String, val body: String)

/** One scenario of a suite: its flow file and the mocks it needs staged. */
data class MutationScenario(val name: String, val flowPath: String, val mockIds: List<String> = emptyList())

/** Mutations applied to a plain run: the elements the device hides. */
data class MutationOptions(val hiddenElements: List<String> = emptyList())

/** A strength check: the flow (or one scenario) is run once per element of [mutationPlan], with that element hidden. */
data class StrengthCheckRequest(
    val name: String,
    val flow: MutationFlow,
    val scenario: MutationScenario?,
    val deviceIds: List<String>,
    val platform: DevicePlatform,
    val label: String?,
    val isWeb: Boolean,
    val mutationPlan: List<String>,
)
