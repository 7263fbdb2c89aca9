package app.solsavio.mobile.sync

import app.solsavio.mobile.net.advance
import app.solsavio.mobile.protocol.nowMs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The viewer engine's decisions: rate trims, hard seeks and their windows, pauses and anchors. */
@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    private val sent = ArrayList<String>()
    private val clock = ClockSync()
    private val engine = SyncEngine(object : UpstreamTransport {
        override fun requestPlay(timeSec: Double) { sent += "play $timeSec" }
        override fun requestPause(timeSec: Double) { sent += "pause $timeSec" }
        override fun requestSeek(timeSec: Double) { sent += "seek $timeSec" }
    }, clock, SyncTuning(driftSmoothing = 1.0)).apply { enabled = true }

    @Before fun upAWhile() = advance(5000) // past the touch-up window, which counts from time 0

    private fun frame(time: Double, paused: Boolean = false) =
        JSONObject().put("t", "control").put("paused", paused).put("time", time).put("recvAt", nowMs()).put("rtt", 0.0)

    private fun at(local: Double, paused: Boolean = false, buffering: Boolean = false) =
        engine.onLocalState(local, paused, buffering)

    @Test fun rateTrimsEngageAndReleaseWithHysteresis() {
        engine.tuning = SyncTuning()
        engine.onControl(frame(100.0))
        at(100.0)
        // One tick's spike is smoothed to a fifth of it.
        assertEquals(Correcting.LOCKED, at(101.0).correcting)
        assertEquals(0.2, engine.drift, 1e-9)
        engine.tuning = SyncTuning(driftSmoothing = 1.0)
        at(101.0).let { assertEquals(Correcting.SLOWING, it.correcting); assertEquals(0.975f, it.rate!!, 1e-6f) }
        assertEquals(Correcting.SLOWING, at(100.3).correcting) // held until under 0.6 s × 0.4
        at(100.2).let { assertEquals(Correcting.LOCKED, it.correcting); assertEquals(1.0f, it.rate) }
        assertEquals(Correcting.LOCKED, at(100.5).correcting) // engages only past the full 0.6 s
        at(99.0).let { assertEquals(Correcting.CATCHING_UP, it.correcting); assertEquals(1.025f, it.rate!!, 1e-6f) }
    }

    @Test fun hardSeeksSettleCooldownAndTouchUp() {
        engine.tuning = SyncTuning(driftSmoothing = 1.0, settleMs = 100)
        engine.onControl(frame(100.0).put("seekNonce", 0))
        // A new seek nonce: no drift-driven seek while it settles; the owed seek is forced, once.
        at(103.0).let { assertNull(it.seekToSec); assertEquals(Correcting.SLOWING, it.correcting) }
        assertEquals(100.0, engine.consumePendingHardSeek()!!, 1e-9)
        assertNull(engine.consumePendingHardSeek())
        // Landing 0.3 s behind teaches a 0.12 s lead; within the 900 ms cooldown a seek is only reported.
        advance(200)
        at(99.9)
        at(101.2).let { assertEquals(Correcting.SEEK, it.correcting); assertNull(it.seekToSec) }
        // After the cooldown the 0.4 s touch-up band still applies for 4 s, and the lead is added.
        advance(800)
        assertEquals(101.12, at(101.5).seekToSec!!, 1e-9)
        // Past the touch-up window only the 2.5 s hard band seeks.
        advance(4100)
        assertNull(at(105.6).seekToSec)
        assertEquals(105.1 + 0.072, at(108.1).seekToSec!!, 1e-9)
    }

    @Test fun pausedFramesGesturesAndBuffering() {
        engine.onControl(frame(50.0, paused = true))
        at(50.0).let { assertEquals(true, it.setPaused); assertNull(it.seekToSec) }
        // A gesture goes upstream and holds off the engine's own realign while it settles.
        engine.onGesturePause(50.5)
        engine.onGestureSeek(60.0)
        assertEquals(listOf("pause 50.5", "seek 60.0"), sent)
        assertNull(at(50.5, paused = true).seekToSec)
        advance(900)
        at(50.5, paused = true).let { assertEquals(50.0, it.seekToSec!!, 1e-9); assertNull(it.setPaused) }
        // Buffering holds still at rate 1 whatever the drift.
        engine.onControl(frame(50.0))
        at(40.0, buffering = true).let {
            assertEquals(Correcting.BUFFERING, it.correcting); assertNull(it.seekToSec); assertEquals(1.0f, it.rate)
        }
    }

    @Test fun anchorIsReceiptLessHalfRttUntilTheClockIsReady() {
        val now = nowMs().toDouble()
        engine.onControl(frame(10.0).put("recvAt", now - 1000).put("rtt", 200.0))
        assertEquals(11.1, engine.expectedTime()!!, 1e-9)
        repeat(3) { clock.sample(now - 500, 0.0) } // the host's clock reads 500 ms behind ours
        engine.onControl(frame(10.0).put("serverAt", now - 2500))
        assertEquals(12.0, engine.expectedTime()!!, 1e-9)
    }
}
