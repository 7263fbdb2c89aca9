package app.solsavio.mobile.sync

import app.solsavio.mobile.protocol.nowMs
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONObject

// The viewer sync engine. Pure drift/decision logic: it receives control + player state,
// measures drift, and RETURNS a SyncAction for the caller to apply to the player.
// Everything measured in SECONDS.
//
// Design:
//   expected = time + (now − anchor)/1000   ·   drift = actual − expected
//   |drift| > hardSeekSec        → hard seek to expected, rate → 1, short settle
//   softBand < |drift| ≤ hard    → rate trim: clamp(−drift·rateGain, ±rateLimit)
//   |drift| ≤ softBand           → release any trim back to 1
//   pause state taken from the control frame; seeks suppressed within cooldown/settle windows
//   drift EMA rides out one-tick measurement spikes (seek jitter)
class SyncEngine(
    private val transport: UpstreamTransport, // viewer→server send port
    private val clock: HostClock,
    var tuning: SyncTuning = SyncTuning(),
) {
    // Last control frame — state + the smooth anchor (serverAt maps to local via `clock`).
    private var control: JSONObject? = null
    var enabled = false
        set(value) {
            field = value
            // Disabling clears the frame and nonce, so after re-enabling, the next frame with a
            // nonce ≥ 0 forces a hard seek.
            if (!value) {
                control = null
                lastSeekNonce = -1
                driftAvg = null
                pendingSeek = false
            }
        }

    // state the gesture + decision paths read/write.
    var lastSeekNonce = -1
        private set
    private var lastRate = 1.0f
    private var settleUntil = 0L // no hard seek or bias learning before this
    private var lastHardSeekAt = 0L
    private var driftAvg: Double? = null // EMA-smoothed drift
    private var seekBias = 0.0 // feedforward lead-bias (sec), adapted to this link
    private var pendingSeek = false // learn seekBias from the next settled sample after a hard seek
    var pendingHardSeek = false // a forced hard seek is owed — the caller consumes it
        private set
    var drift = 0.0 // smoothed drift estimate (sec)
        private set
    var correcting = Correcting.IDLE
        private set

    // expected host position right now (local clock). Null until we have a control frame.
    fun expectedTime(): Double? {
        val c = control ?: return null
        // A paused frame's time is the position itself; no elapsed time is added.
        if (c.optBoolean("paused")) return c.optDouble("time")
        return c.optDouble("time") + (nowMs() - anchorAt(c)) / 1000.0
    }

    // Local time the frame's position refers to: serverAt via the clock once it is ready,
    // otherwise the receive time less half the round trip.
    private fun anchorAt(c: JSONObject): Double {
        // serverAt is used only once the clock is ready, since an unready offset would misplace
        // the anchor.
        if (clock.ready && c.has("serverAt")) return clock.toLocal(c.optDouble("serverAt"))
        // Without recvAt the anchor is now. With rtt 200, expected is then the frame's time +
        // 0.1s.
        return (if (c.has("recvAt")) c.optDouble("recvAt") else nowMs().toDouble()) - c.optDouble("rtt", 0.0) / 2
    }

    fun onControl(frame: JSONObject) {
        if (!enabled) return
        val seekNonce = frame.optInt("seekNonce", -1)
        // A frame without seekNonce reads as −1. It counts as changed only if the last nonce
        // differed, and it never schedules a forced seek.
        val seeked = seekNonce != lastSeekNonce
        control = frame
        if (seeked) {
            lastSeekNonce = seekNonce
            // A new seek nonce: reset smoothing and schedule a forced hard seek once the
            // debounce + settle window has passed.
            driftAvg = null
            if (seekNonce >= 0) {
                // With debounce 300 and settle 500, no drift-driven hard seek or bias learning
                // happens for 800ms.
                settleUntil = nowMs() + tuning.seekDebounceMs + tuning.settleMs
                pendingHardSeek = true
            }
        }
    }

    // A seek is owed after a new seek nonce → the forced hard-seek target for `expected`,
    // or null. The caller checks/consumes after feeding the beat.
    fun consumePendingHardSeek(): Double? {
        if (!pendingHardSeek) return null
        pendingHardSeek = false
        // The owed seek is cleared even when there is no frame to target.
        val e = expectedTime() ?: return null
        // force skips the cooldown, so a new host seek is always followed.
        return hardSeekTarget(e, force = true)
    }

    // Called every player tick.
    fun onLocalState(
        localTimeSec: Double,
        isPaused: Boolean,
        isBuffering: Boolean,
    ): SyncAction {
        // With no frame yet or the engine disabled, this returns an empty action that leaves the
        // player alone.
        val c = control ?: return SyncAction()
        if (!enabled) return SyncAction()
        val settled = nowMs() >= settleUntil
        val wantPaused = c.optBoolean("paused")
        // A pause change is reported only when the player disagrees, so it isn't reapplied every
        // tick.
        val setPaused = if (wantPaused != isPaused) wantPaused else null

        // Buffering: hold still, don't chase into the buffer edge.
        if (isBuffering) {
            correcting = Correcting.BUFFERING
            // Drift isn't measured while buffering, so stalls never enter the average.
            return SyncAction(setRate(1.0), null, setPaused, correcting)
        }
        val expected = expectedTime() ?: return SyncAction(setPaused = setPaused)

        val raw = localTimeSec - expected
        // Smoothing runs before the paused check, so paused ticks still feed the average.
        drift = smoothDrift(raw) // single smoothing point
        if (wantPaused || isPaused) {
            // Holding still: never rate-correct; one quiet realign if we've wandered.
            correcting = Correcting.IDLE
            val rate = setRate(1.0)
            val realignSeek =
                if (settled && abs(drift) > 0.2) {
                    hardSeekTarget(expected, false)
                } else {
                    null
                }
            return SyncAction(rate, realignSeek, setPaused, correcting)
        }

        // The drift at the first settled sample after a hard seek is the steady lead;
        // fold it into seekBias.
        if (pendingSeek && settled) {
            pendingSeek = false
            // The seek already added seekBias, so the lead is that bias plus how far behind it
            // landed: with no bias, landing 0.3s behind learns 0.3, landing ahead learns 0, and
            // the cap is 2s. Starting from a bias of 0, this gives 0.12.
            val learned = (seekBias - raw).coerceIn(0.0, 2.0)
            seekBias = 0.6 * seekBias + 0.4 * learned
        }

        // Past the hard band (or the touch-up band right after a hard seek) and settled →
        // hard seek.
        val absDrift = abs(drift)
        // For touchUpWindowMs after a hard seek, the narrower touch-up band decides whether to
        // seek again.
        val band = if (nowMs() - lastHardSeekAt < tuning.touchUpWindowMs) tuning.touchUpBandSec else tuning.hardSeekSec
        // Unsettled ticks fall through to rate correction even when drift is past the band.
        if (absDrift > band && settled) {
            correcting = Correcting.SEEK
            val seekTo = hardSeekTarget(expected, false)
            // During the cooldown seekTo is null, so this tick only reports SEEK.
            return SyncAction(null, seekTo, null, correcting)
        }

        // Rate-corrector band with hysteresis: engage past the soft band, release UNDER
        // softBand * releaseRatio.
        if (absDrift > engageBand()) {
            // Example: drift +0.5s with gain 0.19 gives a trim of −0.095, clamped to −0.0525, so
            // the rate is 0.9475.
            val trim = (-drift * tuning.rateGain).coerceIn(-tuning.rateLimit, tuning.rateLimit)
            correcting = if (drift > 0) Correcting.SLOWING else Correcting.CATCHING_UP
            return SyncAction(setRate(1.0 + trim), null, null, correcting)
        }

        // Within band: trim cleared → locked, release rate.
        correcting = Correcting.LOCKED
        return SyncAction(setRate(1.0), null, null, correcting)
    }

    // Manual gesture entry — a real local play/pause/seek on the viewer. Settle so its own
    // echo doesn't fight the gesture, then forward it upstream as a request.
    fun onGesturePause(atSec: Double) {
        // Only the settle window is set here; the stored control frame stays until a new one
        // arrives.
        settleUntil = nowMs() + tuning.settleMs
        transport.requestPause(atSec)
    }

    fun onGesturePlay(atSec: Double) {
        settleUntil = nowMs() + tuning.settleMs
        transport.requestPlay(atSec)
    }

    fun onGestureSeek(atSec: Double) {
        settleUntil = nowMs() + tuning.settleMs
        transport.requestSeek(atSec)
    }

    // ── internals ────────────────────────────────────────────────

    // An EMA over drift rides out one-tick spikes without masking real (sustained) drift.
    private fun smoothDrift(raw: Double): Double {
        // The first sample after a reset seeds the average with raw.
        val avg = driftAvg?.let { d -> d + tuning.driftSmoothing * (raw - d) } ?: raw
        driftAvg = avg
        return avg
    }

    // While any rate correction is engaged, engagement releases at softBand * releaseRatio;
    // when locked, a needle past the FULL band must try to engage.
    private fun engageBand(): Double =
        when (correcting) {
            // With softBand 0.31 and releaseRatio 0.5, trim engages past 0.31s and holds until
            // drift falls to 0.155s.
            Correcting.SLOWING, Correcting.CATCHING_UP -> tuning.softBandSec * tuning.releaseRatio
            else -> tuning.softBandSec
        }

    // Cooldown-gated hard-seek target (forced edges bypass the cooldown). Marks our own
    // seek's settle, resets the smoothed drift and the rate — the jump isn't measurement drift.
    // Paused → exact expected; playing → expected plus seekBias so the seek-motion lead cancels.
    private fun hardSeekTarget(
        expected: Double,
        force: Boolean,
    ): Double? {
        val now = nowMs()
        // A call blocked by the cooldown returns null without touching settle, drift or bias
        // state.
        if (!force && now - lastHardSeekAt < tuning.seekCooldownMs) return null
        lastHardSeekAt = now
        settleUntil = now + tuning.settleMs
        driftAvg = null
        setRate(1.0)
        // With no frame this counts as not playing, so no lead is added.
        val playing = control?.optBoolean("paused") == false
        val lead = if (playing) seekBias else 0.0
        pendingSeek = playing // re-learn the seek-motion steady lead once it settles
        // Clamped so the bias or an early expected time never targets before zero.
        return max(0.0, expected + lead)
    }

    private fun setRate(rate: Double): Float {
        val r = rate.toFloat()
        // A change from 1.0 to 1.001 returns 1.0, so tiny trims don't resend a rate every tick.
        if (abs(r - lastRate) < 0.002f) return lastRate // ignore tiny changes
        lastRate = r
        return r
    }
}
