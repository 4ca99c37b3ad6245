package app.devtool.runtime

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.model.DevicePlatform

/** Resolves script appIds, filters commands by platform, and stages per-step scripts. */
object AppIdResolver {

    private val androidAppIdKeys = listOf("androidAppId")
    private val iosAppIdKeys = listOf("iOSAppId")
    /**
     * Lookup order for Android: the universal appId wins, then androidAppId, then iOSAppId as a
     * last resort.
     */
    private val appIdKeysAndroidFirst = listOf("appId") + androidAppIdKeys + iosAppIdKeys
    /**
     * Same keys for iOS, with iOSAppId ahead of androidAppId.
     */
    private val appIdKeysIosFirst = listOf("appId") + iosAppIdKeys + androidAppIdKeys

    /** Keeps only the platform-keyed command entries that apply to [platform]; commands left with none are dropped. */
    fun rewriteForPlatform(script: String, platform: DevicePlatform): String =
        ScriptCommandParser.mapCommands(script) { command -> filterByPlatform(platform, command) }

    /** Returns the first appId frontmatter value found (appId, then androidAppId, then iOSAppId). */
    fun findAppId(script: String): String? =
        lookupAppId(script, appIdKeysAndroidFirst)

    /**
     * Returns the appId for [platform]: appId first, then that platform's id, then the
     * other platform's id. null if none is found.
     */
    fun findPlatformAppId(script: String, platform: DevicePlatform): String? =
        lookupAppId(script, appIdKeysFor(platform))

    /**
     * Runtime appId for [platform]. First parses only the keys for [platform] with platform
     * constants resolved; when that yields nothing, parses all keys with constants resolved.
     */
    fun resolveAppId(script: String, platform: DevicePlatform): String? {
        // The first pass only parses the candidate keys for this platform, with platform constants
        // resolved.
        val resolved = ScriptCommandParser.parseMap(script, resolvePlatformConstants = true, platform = candidateKeysFor(platform))
        // If the restricted pass finds nothing, the whole map is reparsed so the other platform's
        // id can still be found.
        val withPlatform = if (resolved.isEmpty()) ScriptCommandParser.parseMap(script, resolvePlatformConstants = true) else resolved
        // In either pass the platform-ordered key list decides which present key wins.
        return appIdKeysFor(platform).firstNotNullOfOrNull { withPlatform[it] }
    }

    /** The platform's appId candidate keys (universal appId first, then that platform's). */
    private fun candidateKeysFor(platform: DevicePlatform): List<String> =
        listOf("appId") + if (platform == DevicePlatform.IOS) iosAppIdKeys else androidAppIdKeys

    private fun appIdKeysFor(platform: DevicePlatform): List<String> =
        if (platform == DevicePlatform.IOS) appIdKeysIosFirst else appIdKeysAndroidFirst

    /**
     * True when the script has no appId at all, or has an appId or a [platform]-specific id.
     */
    fun isAppIdResolvable(script: String, platform: DevicePlatform): Boolean =
        findAppId(script) == null || lookupAppId(script, candidateKeysFor(platform)) != null

    private fun lookupAppId(script: String, keys: List<String>): String? {
        val parsed = ScriptCommandParser.parseMap(script)
        return keys.firstNotNullOfOrNull { parsed[it] }
    }

    /**
     * Builds the stage for a step starting at [startLine]. startLine==0 -> whole script. For
     * continuation steps (startLine>0) prefix the skipped commands so per-step runs retain
     * state; a step that does not start with launchApp is passed through [LaunchPrefixer.prefixFor].
     */
    fun scriptFrom(script: String, startLine: Int): String {
        val lines = script.lines()
        // A startLine at or past the end gives an empty step. For startLine > 0 the skipped prefix
        // is still emitted.
        val raw = if (startLine < lines.size) lines.subList(startLine, lines.size) else emptyList()
        // Trimmed so an indented launchApp still counts as the step's first command.
        val firstCmd = raw.firstOrNull()?.trim().orEmpty()
        val stepStartsWithLaunchApp = firstCmd.startsWith("launchApp")
        val stageStep = raw.joinToString("\n")
        // The first step is the whole script, with no replayed prefix and no launch handling.
        if (startLine == 0) return stageStep
        // Each command before startLine is emitted with its own trailing newline, so the step text
        // starts on a fresh line.
        val skippedPrefix = ScriptCommandParser.parseLines(script, startLine).joinToString("") { it.text + "\n" }
        return if (stepStartsWithLaunchApp) skippedPrefix + stageStep else skippedPrefix + LaunchPrefixer.prefixFor(stageStep)
    }

    /** Prepends the device line built for [deviceId]. */
    fun prependDeviceLine(script: String, deviceId: String): String =
        ScriptCommandParser.deviceLine(deviceId) + "\n" + script.trimStart()

    /** Inserts `stopApp` at the very beginning of the script body. */
    fun prependStopApp(script: String): String {
        val trimmed = script.trimStart()
        // Only the emptiness check uses the trimmed text. A non-blank script is appended as given,
        // including its leading whitespace.
        return if (trimmed.isEmpty()) "stopApp\n" else "stopApp\n$script"
    }

    private fun filterByPlatform(platform: DevicePlatform, command: E2eCommand): E2eCommand? {
        // Only map commands carry platform keys. All other commands are kept as they are.
        if (command !is MapCommand) return command
        val map = command.map
        // The "all" key survives on every platform.
        val filtered = map.filterKeys { key -> key == "all" || PlatformMatcher.matches(key, platform) }
        return when {
            // When nothing was filtered out, the same instance is returned. An empty result drops
            // the whole command.
            filtered.size == map.size -> command
            filtered.isEmpty() -> null
            else -> command.copy(map = filtered)
        }
    }
}
