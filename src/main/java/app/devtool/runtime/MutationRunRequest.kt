package app.devtool.runtime

import ge.devtool.app.model.DevicePlatform

/** One mutation runner invocation. */
data class MutationRunRequest(
    val runKey: String,
    val flow: MutationFlow,
    val deviceSerials: List<String>,
    val platform: DevicePlatform,
    val appId: String?,
    val isPhysicalIos: Boolean,
    val options: MutationOptions,
    val scenario: MutationScenario?,
)
