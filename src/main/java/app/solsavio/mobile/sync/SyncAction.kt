package app.solsavio.mobile.sync

// What the player should do this tick. The engine only decides; the caller applies.
data class SyncAction(
    val rate: Float? = null, // playback speed target
    val seekToSec: Double? = null, // hard seek, host-time position
    val setPaused: Boolean? = null, // force play/pause (null = leave it)
    val correcting: Correcting = Correcting.IDLE,
)
