package app.solsavio.mobile.sync

import app.solsavio.mobile.protocol.nowMs

// Time-offset sampler settings: the best-of window, the samples needed before the
// offset is trusted, and the largest offset step per sample once it is.
internal const val WINDOW_MS = 10_000L
/**
 * Below this count the offset follows the best sample, but ready stays false.
 */
internal const val MIN_SAMPLES = 3
internal const val MAX_STEP_MS = 40.0

// Tracks the offset between the viewer's clock and the host's clock, so a host timestamp
// maps to local time as `toLocal(hostStamp) = hostStamp + offset`. The offset comes from
// the lowest-rtt sample in a 10s window; once ready it moves at most 40ms per sample.

class ClockSync : HostClock {
    var offset = 0.0
        private set
    override var ready = false
        private set
    var rtt = 0.0
        private set
    private val samples = ArrayDeque<Sample>()

    // Feed one sample: `hostStamp` is the host's clock reading, `rttMs` the measured
    // round trip (null if unknown — treated as 0; capped at 4000ms).
    fun sample(hostStamp: Double, rttMs: Double?) {
        // A non-finite stamp is dropped before it touches the window, rtt or offset.
        if (!hostStamp.isFinite()) return
        val localAtRecv = nowMs()
        val roundTrip = if (rttMs == null || !rttMs.isFinite() || rttMs < 0) 0.0 else minOf(rttMs, 4000.0)
        // offset = local receive time − host stamp − half the rtt. Example: received at 10,000,
        // host 9,500, rtt 100 → offset 450.
        samples.addLast(Sample(roundTrip, localAtRecv - hostStamp - roundTrip / 2, localAtRecv))
        val cutoff = localAtRecv - WINDOW_MS
        while (samples.isNotEmpty() && samples.first().at < cutoff) samples.removeFirst()

        // The window is never empty here, because the sample just added is newer than the cutoff.
        var best = samples.first()
        for (s in samples) if (s.rtt < best.rtt) best = s // the offset the lowest-rtt sample implies
        rtt = best.rtt
        if (!ready) {
            offset = best.offset
            ready = samples.size >= MIN_SAMPLES // trust it once the window has a floor of samples
        } else {
            // A best-offset change of 100ms takes three samples to absorb: +40, +40, then +20.
            offset += (best.offset - offset).coerceIn(-MAX_STEP_MS, MAX_STEP_MS) // slew, don't jump
        }
    }

    // Host clock time → this device's own clock.
    override fun toLocal(hostStamp: Double): Double = hostStamp + offset

    fun reset() {
        samples.clear()
        offset = 0.0
        rtt = 0.0
        ready = false
    }
}

/** What the sync engine reads of a clock: host stamps mapped to this device's clock, once trusted. */
interface HostClock {
    val ready: Boolean
    fun toLocal(hostStamp: Double): Double
}
