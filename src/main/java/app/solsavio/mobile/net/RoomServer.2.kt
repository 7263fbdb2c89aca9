package app.solsavio.mobile.net

import java.security.MessageDigest
import kotlin.math.floor
import kotlin.math.max
import org.json.JSONObject

/**
 * Constant-time string comparison (SHA-256 both sides).
 */
internal fun safeEqual(a: String, b: String): Boolean {
  // Both inputs are hashed to 32-byte digests, so isEqual always compares equal-length arrays
  // whatever the input lengths.
  val md = MessageDigest.getInstance("SHA-256")
  return MessageDigest.isEqual(md.digest(a.toByteArray()).also { md.reset() }, md.digest(b.toByteArray()))
}

/**
 * Negative input clamps to 0 and fractions are dropped. For example, 3725.9 gives "1:02:05" and
 * 65.0 gives "1:05".
 */
internal fun fmt(sec: Double): String {
  val s = max(0.0, floor(sec)).toLong()
  val h = s / 3600
  val m = (s % 3600) / 60
  val ss = s % 60
  return if (h > 0) "%d:%02d:%02d".format(h, m, ss) else "%d:%02d".format(m, ss)
}

// Timing constants.
internal const val HOST_ID = "host"
private const val PEER_TIMEOUT_MS = 6000L
private const val SYSTEM_REPEAT_MS = 30000L
private const val GATE_STRIKES = 2
internal const val BLAST_COOLDOWN_MS = 110L
private const val FOLLOW_INTERVAL_MS = 1000L
private const val FOLLOW_DEADBAND = 0.12
private const val MAX_PULL_RATE = 0.05 // ±5%
private const val REPORT_STALE_MS = 2500L
internal const val BUFFER_HOLD_MS = 3000L
private const val BUFFER_HOLD_MAX_MS = 12000L
private const val BUFFER_RECOVERY_MS = 45000L

private const val LANDED_TOLERANCE = 0.5

/**
 * Compose the system message text for a room event code. Unknown codes are
 * returned unchanged.
 */
internal fun sysText(code: String, p: JSONObject): String = when (code) {
  "joined" -> "${p.optString("name")} joined"
  "left" -> "${p.optString("name")} left"
  "paused" -> "${p.optString("name")} paused at ${p.optString("time")}"
  "resumed" -> "${p.optString("name")} resumed"
  "seeked" -> "${p.optString("name")} jumped to ${p.optString("time")}"
  "kicked" -> "${p.optString("name")} was kicked"
  "banned" -> "${p.optString("name")} was banned"
  "pausedNotReady" -> "Paused, someone is not ready"
  "pausedBuffering" -> "Paused, someone is still buffering"
  "waitingReady" -> "Waiting for everyone to be ready"
  "autoResumed" -> "Everyone is ready now, resuming"
  "roomOpen" -> "Room \"${p.optString("room")}\" is open on port ${p.optInt("port")}"
  "roomOpenOnline" -> "Room \"${p.optString("room")}\" is open"
  "renamed" -> "${p.optString("name")} is now ${p.optString("to")}"
  else -> code
}
