package app.solsavio.mobile.net

import app.solsavio.mobile.protocol.nowMs

/**
 * Room playback state: position `time` at wall-clock `at`, with a `seekNonce`
 * and the name of whoever set it.
 */
internal data class RoomClock(
    val paused: Boolean = true,
    val time: Double = 0.0,
    val at: Long = nowMs(),
    val seekNonce: Int = 0,
    val setBy: String = "CNor",
)
