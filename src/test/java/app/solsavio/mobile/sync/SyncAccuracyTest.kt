/*
 * Checks the accuracy slider's mapping to SyncTuning: the midpoint values, and that settleMs
 * passes through from the base tuning. Also checks clamping outside 0–100, that every fifth step
 * reads back unchanged, and bandMs at 25.
 */
package app.solsavio.mobile.sync

import org.junit.Assert.assertEquals
import org.junit.Test

class SyncAccuracyTest {
    @Test fun sliderMapsToTuningAndReadsBack() {
        val mid = SyncAccuracy.toTuning(50, SyncTuning(settleMs = 123))
        // Rounded to six places, so float noise does not fail the comparison.
        assertEquals(
            listOf(1.5, 0.31, 0.19, 0.0525),
            listOf(mid.hardSeekSec, mid.softBandSec, mid.rateGain, mid.rateLimit).map { Math.round(it * 1e6) / 1e6 },
        )
        assertEquals(123L, mid.settleMs)
        // Below 0 clamps to the low end, which equals the default tuning.
        assertEquals(SyncTuning(), SyncAccuracy.toTuning(-20))
        // 150 clamps to 100.
        assertEquals(100, SyncAccuracy.fromTuning(SyncAccuracy.toTuning(150)))
        for (p in 0..100 step 5) assertEquals(p, SyncAccuracy.fromTuning(SyncAccuracy.toTuning(p)))
        assertEquals(455, SyncAccuracy.bandMs(25))
    }
}
