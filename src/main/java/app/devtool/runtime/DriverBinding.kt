package app.devtool.runtime

/**
 * Pairs a [driver] with the [config] of its session.
 */
class DriverBinding(
    val driver: DriverSession,
    val config: DriverSession.SessionConfig,
)
