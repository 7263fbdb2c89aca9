package app.solsavio.mobile.net

import app.solsavio.mobile.protocol.nowMs

/** One member of the room. */
class Peer(
    val id: String,
    var name: String,
    val isHost: Boolean,
    val sock: RoomSocket?,
    val address: String?
) {
    /**
     * Starts at creation time, before any message arrives.
     */
    var lastSeen: Long = nowMs()
    /** Smoothed RTT (ms). */
    var rtt = 0.0
    /** Last raw RTT measured, if any. */
    var rttRaw: Double? = null
    var report = PeerReport()            // last known playback state
    /**
     * Stays 0 until the first report arrives, matching the default PeerReport.
     */
    var reportAt = 0L                    // nowMs() when the current report arrived
    var ready = false
    var bufferStrikes = 0
    var bufferOkSince = 0L
    var bufferHoldUntil = 0L
    var lastBlastAt = 0L

}
