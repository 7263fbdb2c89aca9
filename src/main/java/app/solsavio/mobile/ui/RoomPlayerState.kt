/*
 * Wraps a room's ExoPlayer with observable playback fields. seek and toggle drive the player and
 * report the gesture to the view model's sync engine when there is one. Fields are written only
 * from this module, for example by RoomPlayerListener.
 */
package app.solsavio.mobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import app.solsavio.mobile.sync.Correcting
import kotlin.ranges.coerceIn

/**
 * UI handle for the room's Media3 ExoPlayer plus its Compose-observable
 * playback state.
 */
class RoomPlayerState(
    val exo: ExoPlayer,
    private val viewModel: RoomViewModel,
) {
    /** Playhead position in seconds; also set by local seeks. */
    var timeSec by mutableStateOf(0.0)
        internal set
    var durationSec by mutableStateOf(0.0)
        internal set
    var driftSec by mutableStateOf(0.0)
        internal set
    var correcting by mutableStateOf(Correcting.IDLE)
        internal set
    var playing by mutableStateOf(false)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set
    internal var uri by mutableStateOf<String?>(null)

    /**
     * durationSec stays at 0.0 until a duration is set, so this is false before then.
     */
    val ready: Boolean get() = durationSec > 0.0

    fun seek(sec: Double) {
        // With durationSec 90.0, a seek to 95.5 lands on 90.0 and a seek to -3 lands on 0.0.
        // ExoPlayer takes milliseconds, so 90.0 becomes 90000.
        val clamped = sec.coerceIn(0.0, durationSec)
        exo.seekTo((clamped * 1000).toLong())
        timeSec = clamped
        viewModel.syncEngine?.onGestureSeek(clamped)
    }

    fun toggle() {
        // The position is read before play or pause, so the sync engine gets the position at the
        // moment of the gesture.
        val now = exo.currentPosition / 1000.0
        if (exo.isPlaying) {
            exo.pause()
            viewModel.syncEngine?.onGesturePause(now)
        } else {
            exo.play()
            viewModel.syncEngine?.onGesturePlay(now)
        }
    }

    /** Retries preparation for the current URI at the current position. */
    fun reload() {
        val resumeMs = exo.currentPosition
        // With no URI set, this returns and leaves the error as it is.
        val targetUri = uri ?: return
        error = null
        exo.setMediaItem(MediaItem.fromUri(targetUri), resumeMs)
        exo.prepare()
    }
}
