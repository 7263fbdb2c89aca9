package app.solsavio.mobile.ui

/**
 * A room member as listed in the roster: identity, readiness, round-trip time and the
 * member's reported playback state (file, duration, position, drift, loaded and stalled
 * flags, and what the member is waiting on).
 */
data class RosterEntry(
    val id: String,
    val name: String,
    val isHost: Boolean,
    val ready: Boolean,
    val rtt: Double = 0.0,
    val running: Boolean = false,
    val paused: Boolean = true,
    val fileName: String = "",
    val duration: Double = 0.0,
    val time: Double = 0.0,
    val drift: Double = 0.0,
    val loaded: Boolean = false,
    val stalled: Boolean = false,
    val waiting: String = "",
)
