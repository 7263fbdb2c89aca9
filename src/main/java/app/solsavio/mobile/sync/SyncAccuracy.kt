package app.solsavio.mobile.sync

import kotlin.math.roundToInt

// Maps the master "accuracy" slider to the four SyncTuning dials that actually
// bind. percent = tightness.
object SyncAccuracy {
    // Endpoints of the two corrector shapes, lerped in between so every
    // position gets a sensible blend:
    //   0   = LOOSE  — 2.5 s hard-seek band, 600 ms soft band, gentle ±2.5 % rate.
    //   100 = TIGHT  — 0.5 s hard-seek band, ±20 ms soft band, brisk ±8 % rate.
    private val LOOSE = SyncTuning(hardSeekSec = 2.5, softBandSec = 0.60, rateGain = 0.08, rateLimit = 0.025)
    private val TIGHT = SyncTuning(hardSeekSec = 0.5, softBandSec = 0.02, rateGain = 0.30, rateLimit = 0.08)

    // Apply a 0–100 accuracy setting onto a base tuning.
    fun toTuning(
        percent: Int,
        base: SyncTuning = SyncTuning(),
    ): SyncTuning {
        // Out-of-range percents clamp. At 50 the result is hardSeek 1.5s, softBand 0.31s, gain
        // 0.19 and limit 0.0525.
        val t = percent.coerceIn(0, 100) / 100.0
        fun lerp(a: Double, b: Double) = a + (b - a) * t
        // Only these four fields change; every other field comes from base unchanged.
        return base.copy(
            hardSeekSec = lerp(LOOSE.hardSeekSec, TIGHT.hardSeekSec),
            softBandSec = lerp(LOOSE.softBandSec, TIGHT.softBandSec),
            rateGain = lerp(LOOSE.rateGain, TIGHT.rateGain),
            rateLimit = lerp(LOOSE.rateLimit, TIGHT.rateLimit),
        )
    }

    // Read a 0–100 reading back from a tuning's hard-seek band, for the slider's
    // initial position.
    fun fromTuning(tuning: SyncTuning): Int {
        val range = LOOSE.hardSeekSec - TIGHT.hardSeekSec
        // Guards the division below if both endpoints ever share a hard-seek band.
        if (range == 0.0) return 100
        // Only the hard-seek band is read back, so 1.5s reads as 50; rounding undoes the float error.
        return (((LOOSE.hardSeekSec - tuning.hardSeekSec) / range) * 100).roundToInt().coerceIn(0, 100)
    }

    // human-readable "hold this", for the slider label.
    fun bandMs(percent: Int): Int = (toTuning(percent).softBandSec * 1000).roundToInt()
}
