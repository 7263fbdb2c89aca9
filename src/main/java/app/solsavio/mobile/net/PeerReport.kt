package app.solsavio.mobile.net

import org.json.JSONObject

/**
 * Playback state reported by a peer.
 */
data class PeerReport(
    val time: Double = 0.0,
    val duration: Double = 0.0,
    val paused: Boolean = true,
    val fileName: String = "",
    val fileSize: Long = 0,
    val running: Boolean = false,
    val stalled: Boolean = false,
    val nonce: Int = -1
) {
    /** Build the next report from a patch; absent keys keep their value. */
    fun merged(patch: JSONObject) = PeerReport(
        time = if (patch.has("time")) patch.optDouble("time", time) else time,
        duration = if (patch.has("duration")) patch.optDouble("duration", duration) else duration,
        paused = if (patch.has("paused")) patch.optBoolean("paused", paused) else paused,
        fileName = if (patch.has("fileName")) patch.optString("fileName", fileName) else fileName,
        fileSize = if (patch.has("fileSize")) patch.optLong("fileSize", fileSize) else fileSize,
        running = if (patch.has("running")) patch.optBoolean("running", running) else running,
        stalled = if (patch.has("stalled")) patch.optBoolean("stalled", stalled) else stalled,
        nonce = if (patch.has("nonce")) patch.optInt("nonce", nonce) else nonce
    )
}
