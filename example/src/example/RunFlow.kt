/*
 * Runs one flow file on one Android device from the command line. It subscribes printers to the
 * runner's line and result streams, runs the flow as a bundle, then stops the printers and closes
 * the runner.
 */
package example

import app.devtool.runtime.E2eRunnerCliRunner
import app.devtool.runtime.MutationFlow
import app.devtool.runtime.MutationOptions
import app.devtool.runtime.RunEnvironment
import ge.devtool.app.model.DevicePlatform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.File

/** Runs the flow file given first on the Android device given second, printing each line and the exit code. */
fun main(args: Array<String>): Unit = runBlocking {
    require(args.size == 2) { "usage: RunFlow FLOW_FILE DEVICE_ID" }
    val (flowFile, deviceId) = File(args[0]) to args[1]
    val runner = E2eRunnerCliRunner(RunEnvironment(workDir = File("target/example-runs")))
    // Unconfined starts each collector at once, so both are subscribed before the run emits
    // anything.
    val printing = listOf(
        launch(Dispatchers.Unconfined) { runner.events.collect { println(it.line) } },
        launch(Dispatchers.Unconfined) { runner.results.collect { println("exit code: ${it.exitCode}") } },
    )
    val flow = MutationFlow(flowFile.nameWithoutExtension, flowFile.name, flowFile.readText())
    runner.runBundle(flow, deviceId, DevicePlatform.ANDROID, deviceId, false, null, null, null, MutationOptions())
    // Collecting a shared flow never finishes on its own, so without these cancels runBlocking
    // would never return.
    printing.forEach { it.cancel() }
    runner.close()
}
