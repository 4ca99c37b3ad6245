/*
 * Deletes a scope's PNG preview images from a run folder, matching the extension regardless of
 * case.
 */
package app.devtool.runtime

import java.io.File

object StagedPreviews {
    /** Removes the preview images (PNG) under [workDir]/[scopeName]; the rest of the run stays. */
    fun clear(workDir: File, scopeName: String) {
        // Walks every subfolder; a file that cannot be deleted is left in place without an error.
        workDir.resolve(scopeName).walkTopDown()
            .filter { it.isFile && it.extension.equals("png", ignoreCase = true) }
            .forEach { it.delete() }
    }
}
