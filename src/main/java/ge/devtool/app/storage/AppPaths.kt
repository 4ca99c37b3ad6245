/*
 * Locates the per-user data folder under the home directory.
 */
package ge.devtool.app.storage

import java.io.File

object AppPaths {
    /** The library's data folder in the user's home, created on first use. */
    fun appDataDir(): File = File(System.getProperty("user.home"), ".devtool").apply { mkdirs() }
}
