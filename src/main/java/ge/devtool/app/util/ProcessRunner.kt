/*
 * Finds executables on PATH, falling back to the bare name when PATH is unset or has no match. It
 * also runs short commands to completion under a timeout, collecting standard output and
 * discarding standard error.
 */
package ge.devtool.app.util

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration

object ProcessRunner {
    class Output(val exitCode: Int, val stdout: String) {
        val isSuccess: Boolean get() = exitCode == 0
    }

    /** The tool's path on PATH, or [name] itself when it isn't found there. */
    fun resolveCommand(name: String): String =
        System.getenv("PATH").orEmpty().split(File.pathSeparator)
            .map { File(it, name) }
            .firstOrNull { it.isFile && it.canExecute() }
            ?.absolutePath ?: name

    /** Runs [args] and waits at most [timeout]; a process still running then is ended and fails. */
    fun runBlocking(args: List<String>, timeout: Duration): Output {
        val process = ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        var stdout = ""
        // Reading stdout on its own thread keeps a talkative process from filling the pipe and
        // blocking before waitFor returns.
        val reader = thread(isDaemon = true) { stdout = process.inputStream.bufferedReader().readText() }
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            // A timed-out run reports exit code -1 with no output, so isSuccess is false.
            return Output(-1, "")
        }
        // Waits for the reader so stdout is complete before it is returned.
        reader.join()
        return Output(process.exitValue(), stdout)
    }
}
