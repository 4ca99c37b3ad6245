package app.devtool.runtime

import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.util.ProcessRunner
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Detects the currently-foregrounded app on a device/simulator by its package (Android) or
 * bundle id (iOS).
 *
 * Android: `adb shell dumpsys window` → `mCurrentFocus`/`mFocusedApp` line; the package is
 * taken from the component after the user qualifier. iOS: `simctl spawn <udid> launchctl list`
 * → the first `UIKitApplication:` entry that is not a system app. Best-effort and read-only:
 * failures yield null.
 */
object ForegroundAppDetector {

    // …(…u0 com.pkg/.Activity) or mFocusedApp=…(…u0 com.pkg/.Activity)
    private val FOCUS_RE = Regex("""m(?:CurrentFocus|FocusedApp)=[^=\n]*?u\d+\s+([\w.]+)/""")

    /**
     * Any exception from running or parsing turns into null, so detection never fails the caller.
     */
    fun detect(deviceId: String?, platform: DevicePlatform): String? = try {
        when (platform) {
            DevicePlatform.ANDROID -> detectAndroid(deviceId)
            DevicePlatform.IOS -> detectIos(deviceId)
        }
    } catch (e: Exception) {
        AppLogger.d("ForegroundAppDetector", "detect failed: ${e.message}")
        null
    }

    private fun detectAndroid(deviceId: String?): String? {
        val args = buildList {
            add(ProcessRunner.resolveCommand("adb"))
            // Without -s, adb picks its default device.
            if (deviceId != null) addAll(listOf("-s", deviceId))
            addAll(listOf("shell", "dumpsys", "window"))
        }
        // Capped at 5 seconds so a hung adb cannot block the caller.
        val output = ProcessRunner.runBlocking(args, timeout = 5.toDuration(DurationUnit.SECONDS))
        if (!output.isSuccess) return null
        // Takes the first focus line in the output, whichever key it carries. Group 1 is the
        // package before '/'.
        val pkg = FOCUS_RE.find(output.stdout)?.groupValues?.getOrNull(1)
        // A system or launcher package yields null. Later focus lines are not tried.
        return pkg?.takeIf { !isAndroidSystemApp(it) }
    }

    private fun detectIos(deviceId: String?): String? {
        // simctl needs a UDID, so no device means no answer.
        val udid = deviceId ?: return null
        val args = listOf(
            ProcessRunner.resolveCommand("xcrun"),
            "simctl", "spawn", udid, "launchctl", "list",
        )
        val output = ProcessRunner.runBlocking(args, timeout = 5.toDuration(DurationUnit.SECONDS))
        if (!output.isSuccess) return null
        // Picks the first non-system UIKit entry in launchctl's listing order.
        return output.stdout.lineSequence()
            .filter { it.isUiKitAppLine() }
            .mapNotNull { it.parseUiKitBundleId() }
            .firstOrNull { !it.isIosSystemApp() }
    }

    private fun String.isUiKitAppLine(): Boolean = contains("UIKitApplication:")

    private fun String.parseUiKitBundleId(): String? {
        // Takes the last whitespace-separated token, e.g. "UIKitApplication:com.example.app[ab12]"
        // becomes "com.example.app".
        val tail = trim().split(Regex("\\s+")).lastOrNull() ?: return null
        return tail.removePrefix("UIKitApplication:").substringBefore("[").takeIf { it.isNotBlank() }
    }

    /**
     * iOS bundle ids that should NOT count as a "foreground app": the XCTest runner,
     * SpringBoard and any other `com.apple.` app.
     */
    private fun String.isIosSystemApp(): Boolean =
        this == "com.devscenario.ioswda.xctrunner" || this == "com.apple.springboard" || startsWith("com.apple.")

    /**
     * Android system and launcher packages that should NOT count as a "foreground app".
     */
    private fun isAndroidSystemApp(pkg: String): Boolean =
        pkg == "android" || pkg.startsWith("com.android.") ||
            pkg.startsWith("com.google.android.apps.nexuslauncher") || // Pixel Launcher
            pkg.startsWith("com.google.android.launcher") || // Google Launcher
            pkg.startsWith("com.sec.android.app.launcher")   // Samsung

}
