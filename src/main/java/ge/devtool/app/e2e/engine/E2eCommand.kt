/*
 * The contract every parsed script command keeps: it can be written back as its script text.
 */
package ge.devtool.app.e2e.engine

/** One parsed script command, written back as its script [text]. */
interface E2eCommand {
    val text: String
}
