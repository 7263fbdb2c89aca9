/*
 * Copies ExoPlayer callbacks into RoomPlayerState's observable fields, so the UI recomposes when
 * playback starts, stops or fails.
 */
package app.solsavio.mobile.ui

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/** Mirrors player events into [RoomPlayerState]. */
internal class RoomPlayerListener(private val state: RoomPlayerState) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        state.playing = isPlaying
    }

    override fun onPlayerError(error: PlaybackException) {
        // Only the error code name is kept; reload clears it.
        state.error = error.errorCodeName
    }
}
