/*
 * Checks ClockSync's offset estimate against Robolectric's frozen clock. Each sample is a remote
 * stamp with a round-trip time. The offset is local now minus the stamp, less half the rtt, taken
 * from the lowest-rtt sample. Also covers readiness after three valid samples, slewing once ready,
 * and expiry of old samples.
 */
package app.solsavio.mobile.sync

import app.solsavio.mobile.net.advance
import app.solsavio.mobile.protocol.nowMs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClockSyncTest {
    private val c = ClockSync()

    @Test fun lowestRttSampleInTheWindowSetsTheOffset() {
        val now = nowMs().toDouble()
        c.sample(now - 500, 100.0)
        // now − (now − 500) − 100 / 2 = 450.
        assertEquals(450.0, c.offset, 1e-9)
        c.sample(now - 300, 400.0) // a slower sample does not move it
        c.sample(Double.NaN, 0.0) // nor does a broken stamp
        assertEquals(450.0, c.offset, 1e-9)
        assertFalse(c.ready)
        c.sample(now - 600, null) // an unknown rtt counts as 0 and wins
        // 600 − 0 / 2 = 600. This is the third valid sample, so the clock becomes ready; the NaN
        // one did not count.
        assertEquals(600.0, c.offset, 1e-9)
        assertTrue(c.ready)
        // toLocal adds the offset: 1000 + 600.
        assertEquals(1600.0, c.toLocal(1000.0), 1e-9)
    }

    @Test fun onceReadyTheOffsetSlewsAndOldSamplesExpire() {
        repeat(3) { c.sample(nowMs() - 5.0, 10.0) }
        // Each sample gives 5 − 10 / 2 = 0.
        assertEquals(0.0, c.offset, 1e-9)
        advance(11_000)
        // Once the old samples are gone, each new one reads 105 − 5 = 100. The offset moves at
        // most 40 per sample: 40, 80, then 100.
        assertEquals(listOf(40.0, 80.0, 100.0), List(3) { c.sample(nowMs() - 105.0, 10.0); c.offset })
    }
}
