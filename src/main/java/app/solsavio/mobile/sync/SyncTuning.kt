/*
 * Holds the sync engine's drift and timer tolerances with their defaults, and converts them to and
 * from a JSON object. toJson writes each field under a fixed key, and fromJson reads the same keys
 * back. fromJson takes the default for any absent key, so a partial object overrides only the
 * fields it names.
 */
package app.solsavio.mobile.sync

import org.json.JSONObject

/**
 * Sync-engine tolerances. Values are in seconds (drift) / milliseconds (timers).
 */
data class SyncTuning(
    val hardSeekSec: Double   = 2.5,
    val softBandSec: Double   = 0.6,
    val rateGain: Double      = 0.08,
    val rateLimit: Double     = 0.025,  // max ± playback-rate nudge (2.5%)
    val driftSmoothing: Double = 0.2,
    val releaseRatio: Double  = 0.4,
    val rateHoldMs: Long      = 1500,
    val seekCooldownMs: Long  = 900,
    val settleMs: Long        = 900,
    val touchUpBandSec: Double = 0.4,
    val touchUpWindowMs: Long = 4000,
    val seekDebounceMs: Long  = 220,
) {
    /**
     * Keys drop the "Sec" suffix of the seconds fields, so "hardSeek" maps to hardSeekSec. A key
     * renamed here must be renamed in fromJson too, or that value quietly reverts to its default.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("hardSeek", hardSeekSec)
        .put("softBand", softBandSec)
        .put("rateGain", rateGain)
        .put("rateLimit", rateLimit)
        .put("driftSmoothing", driftSmoothing)
        .put("releaseRatio", releaseRatio)
        .put("rateHoldMs", rateHoldMs)
        .put("seekCooldownMs", seekCooldownMs)
        .put("settleMs", settleMs)
        .put("touchUpBand", touchUpBandSec)
        .put("touchUpWindowMs", touchUpWindowMs)
        .put("seekDebounceMs", seekDebounceMs)

    companion object {
        fun fromJson(o: JSONObject?): SyncTuning {
            // The default instance supplies each fallback, so {"softBand":1.0} yields softBandSec
            // 1.0 with every other field at its default.
            val d = SyncTuning()
            if (o == null) return d
            return SyncTuning(
                hardSeekSec = o.optDouble("hardSeek", d.hardSeekSec),
                softBandSec = o.optDouble("softBand", d.softBandSec),
                rateGain = o.optDouble("rateGain", d.rateGain),
                rateLimit = o.optDouble("rateLimit", d.rateLimit),
                driftSmoothing = o.optDouble("driftSmoothing", d.driftSmoothing),
                releaseRatio = o.optDouble("releaseRatio", d.releaseRatio),
                rateHoldMs = o.optLong("rateHoldMs", d.rateHoldMs),
                seekCooldownMs = o.optLong("seekCooldownMs", d.seekCooldownMs),
                settleMs = o.optLong("settleMs", d.settleMs),
                touchUpBandSec = o.optDouble("touchUpBand", d.touchUpBandSec),
                touchUpWindowMs = o.optLong("touchUpWindowMs", d.touchUpWindowMs),
                seekDebounceMs = o.optLong("seekDebounceMs", d.seekDebounceMs),
            )
        }
    }
}
