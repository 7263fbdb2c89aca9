/*
 * Tears down the ExoPlayer held by a RoomPlayerState when its effect is disposed.
 */
package app.solsavio.mobile.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player

/** Releases ExoPlayer when the host effect leaves scope. */
internal class RoomPlayerDisposable(
    private val state: RoomPlayerState,
    private val listener: RoomPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Detach first so the listener stops writing into the state once the player is released.
        state.exo.removeListener(listener)
        state.exo.release()
    }
}
