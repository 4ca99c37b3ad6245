/*
 * Locates the folder where flows are staged, and writes text files into folders that may not exist
 * yet.
 */
package app.devtool.runtime

import ge.devtool.app.storage.AppPaths
import java.io.File

object ArtifactDirs {
    /** Where flows are staged for the driver, created on first use. */
    fun cacheDir(): File = AppPaths.appDataDir().resolve("cache").apply { mkdirs() }

    fun write(file: File, text: String) {
        // Parents are created first, so writing into a fresh run folder does not fail.
        file.parentFile?.mkdirs()
        file.writeText(text)
    }
}
