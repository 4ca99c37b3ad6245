/*
 * Tracks which mock ids are staged under each run key and hands back an undo function for each
 * registration. It also keeps one process-wide app session in a state flow shared by every holder.
 */
package app.devtool.runtime

import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.ConcurrentHashMap

/** Stages mocks for a set of ids and returns the lease that releases them. */
fun interface MockRunScope {
    fun stage(ids: List<String>): MockLease
}

fun interface MockLease {
    fun close()
}

enum class LocaleQueryStatus { NOT_ASKED, ASKED, OPTED_IN }

/** The mocks staged for each run, and the current app session. */
open class SessionHolder {
    data class Session(val localeStatus: LocaleQueryStatus = LocaleQueryStatus.NOT_ASKED)

    private val staged = ConcurrentHashMap<String, MutableList<String>>()

    /** Records [ids] as staged for [runKey]; the returned function takes them back out. */
    open fun register(runKey: String, ids: List<String>): () -> Unit {
        /**
         * compute makes the add atomic per key. Ids are appended, so registering the same id twice
         * lists it twice.
         */
        staged.compute(runKey) { _, list -> (list ?: mutableListOf()).apply { addAll(ids) } }
        return {
            // Removes one occurrence of each id. When the list empties, returning null removes the
            // key from the map.
            staged.computeIfPresent(runKey) { _, list -> ids.forEach { list.remove(it) }; list.takeIf { it.isNotEmpty() } }
        }
    }

    companion object {
        val Default = SessionHolder()

        /**
         * Lives in the companion, so every SessionHolder, including Default, shares this one
         * session.
         */
        private val current = MutableStateFlow(Session())

        /** The current session; set its value to change it. */
        fun session(): MutableStateFlow<Session> = current
    }
}
