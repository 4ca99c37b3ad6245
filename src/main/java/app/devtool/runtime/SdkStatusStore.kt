/*
 * Holds the latest SDK check in one process-wide state flow that observers can collect. Both parts
 * start as READY with no messages.
 */
package app.devtool.runtime

import kotlinx.coroutines.flow.MutableStateFlow

enum class ComponentState { READY, MISSING }

/** Whether the in-app SDK and its driver were found in the app under test, with what the check said. */
data class SdkStatus(
    val sdkState: ComponentState = ComponentState.READY,
    val sdkMessage: String? = null,
    val driverState: ComponentState = ComponentState.READY,
    val driverMessage: String? = null,
)

object SdkStatusStore {
    val status = MutableStateFlow(SdkStatus())
}
