/*
 * Defines the driver modes for each platform and a mutable session holding the settings a run
 * reads when it chooses its driver. release writes a captured config back, and LeaseKey lets a
 * coroutine context carry the session to the code it runs.
 */
package app.devtool.runtime

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

enum class AndroidDriverMode { UIAUTOMATOR_SHELL, IN_APP_SDK }

enum class IosDriverMode { XCUITEST, IN_APP_SDK }

enum class DriverKind { ANDROID, IOS }

/** A driver session: the driver settings that runs inside it use. */
class DriverSession {
    data class SessionConfig(
        val androidMode: AndroidDriverMode = AndroidDriverMode.UIAUTOMATOR_SHELL,
        val iosMode: IosDriverMode = IosDriverMode.XCUITEST,
        val autoFallback: Boolean = true,
    )

    /**
     * Volatile, so a config set on one thread is seen by runs that read it on another.
     */
    @Volatile
    var config: SessionConfig = SessionConfig()

    /** Puts back a config captured earlier. */
    fun release(config: SessionConfig) {
        this.config = config
    }
}

/** Carries the driver session of a guarded run in the coroutine context. */
class LeaseKey(val session: DriverSession?) : AbstractCoroutineContextElement(Key) {
    /**
     * The companion is the key, so a session is looked up with context[LeaseKey].
     */
    companion object Key : CoroutineContext.Key<LeaseKey>
}
