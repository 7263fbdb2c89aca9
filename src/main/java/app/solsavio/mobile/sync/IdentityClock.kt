package app.solsavio.mobile.sync

// An identity clock: viewer time equals host time, rtt 0, always ready.
object IdentityClock : HostClock {
    val offset = 0.0
    val rtt = 0.0
    override val ready = true

    /**
     * Samples are ignored, so toLocal returns the host stamp unchanged.
     */
    fun sample(
        hostStamp: Double,
        rttMs: Double?,
    ) {
    }

    override fun toLocal(hostStamp: Double): Double = hostStamp

    fun reset() {}
}
