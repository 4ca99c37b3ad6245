/*
 * Uses adb pull to copy the app's locale.txt from a device into a local file, then reads and
 * deletes that file, reporting the locale and whether adb succeeded.
 */
package app.devtool.runtime

import ge.devtool.app.util.ProcessRunner
import java.io.File
import kotlin.time.Duration.Companion.seconds

/** Reads the locale an Android app stored on its device, through adb. */
object LocaleQueryRunner {
    data class Result(val locale: String?)

    data class Outcome(val result: Result, val isSuccess: Boolean)

    /** Pulls the app's locale file from [deviceId] into [dir] and reads it; a device without one gives a null locale. */
    fun query(appId: String, deviceId: String, dir: File): Outcome {
        /**
         * A leftover file from an earlier query is deleted first so it cannot be read as this
         * pull's result.
         */
        val local = dir.resolve("locale-$deviceId-$appId.txt").apply { delete() }
        val output = ProcessRunner.runBlocking(
            listOf(ProcessRunner.resolveCommand("adb"), "-s", deviceId, "pull", "/sdcard/Android/data/$appId/files/locale.txt", local.absolutePath),
            timeout = 10.seconds,
        )
        /**
         * A failed pull, including one cut off by the ten-second timeout, or a missing file gives
         * a null locale; otherwise the text is trimmed.
         */
        val locale = if (output.isSuccess && local.isFile) local.readText().trim() else null
        local.delete()
        /**
         * isSuccess follows adb's exit code alone, regardless of whether a locale was read.
         */
        return Outcome(Result(locale), output.isSuccess)
    }
}
