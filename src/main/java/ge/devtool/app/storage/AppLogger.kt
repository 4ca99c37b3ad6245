/*
 * Prints log lines as level/tag: message to standard error, with any error appended in
 * parentheses.
 */
package ge.devtool.app.storage

/** Writes tagged log lines to standard error. */
object AppLogger {
    fun d(tag: String, message: String) = log("D", tag, message, null)
    fun i(tag: String, message: String) = log("I", tag, message, null)
    fun w(tag: String, message: String) = log("W", tag, message, null)
    fun e(tag: String, message: String, error: Throwable? = null) = log("E", tag, message, error)

    private fun log(level: String, tag: String, message: String, error: Throwable?) {
        // For example, w("Run", "slow") prints W/Run: slow. An error adds its toString, not its
        // stack trace.
        System.err.println("$level/$tag: $message" + (error?.let { " ($it)" } ?: ""))
    }
}
