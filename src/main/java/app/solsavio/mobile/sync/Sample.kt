package app.solsavio.mobile.sync

// One round-trip measurement: the network delay and the offset it implied.
internal data class Sample(
    val rtt: Double,
    val offset: Double,
    val at: Long,
)
