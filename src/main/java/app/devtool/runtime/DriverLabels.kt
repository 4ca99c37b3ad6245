/*
 * Builds the one-line status texts for the Android and iOS drivers and for native SDK or driver
 * checks, and maps a device platform to its driver kind. Each function is a plain lookup with no
 * shared state.
 */
package app.devtool.runtime

import ge.devtool.app.model.DevicePlatform

object DriverLabels {
    fun describeAndroidDriver(mode: AndroidDriverMode, autoFallback: Boolean): String {
        val modeLabel = when (mode) {
            AndroidDriverMode.UIAUTOMATOR_SHELL -> "android driver (requested): UIAUTOMATOR_SHELL (adb shell uiautomator dump)"
            AndroidDriverMode.IN_APP_SDK -> "android driver (requested): IN_APP_SDK (target app hosts the WS server)"
        }
        // The fallback note is added only for IN_APP_SDK with autoFallback false;
        // UIAUTOMATOR_SHELL never gets it, whatever autoFallback is.
        return modeLabel + if (mode == AndroidDriverMode.UIAUTOMATOR_SHELL || autoFallback) "" else " · auto fallback off"
    }

    fun describeIosDriver(mode: IosDriverMode, autoFallback: Boolean): String = when (mode) {
        IosDriverMode.XCUITEST -> "ios driver: XCUITest runner (Dev Scenario Driver)"
        // As on Android, only the in-app mode mentions fallback, and only when it is off.
        IosDriverMode.IN_APP_SDK -> "ios driver: IN_APP_SDK (target app hosts the HTTP server)" +
            if (autoFallback) "" else " · auto fallback off"
    }

    /** One line for an SDK or driver check: its state and, when there is one, its message. */
    fun describe(state: ComponentState, message: String?): String =
        "native status: $state" + (message?.let { " — $it" } ?: "")

    fun driverFor(platform: DevicePlatform): DriverKind = when (platform) {
        DevicePlatform.ANDROID -> DriverKind.ANDROID
        DevicePlatform.IOS -> DriverKind.IOS
    }
}
