/*
 * Reads the room, gate and player passed in, and writes only the shared linkOpen flag. The button
 * sets that flag to true and nothing here resets it, so closing is left to whoever reads it.
 */
package app.solsavio.mobile.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.solsavio.mobile.i18n.t
import app.solsavio.mobile.sync.Correcting

/** Host-only "use link" button (when the stage gate offers no action), followed by the drift meter. */
internal class RoomScreenStatusContent(
    private val room: JoinState.InRoom,
    private val gate: StageGate?,
    private val player: RoomPlayerState?,
    private val linkOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // A null gate counts as offering no action, so a host without any gate still gets the
        // button.
        if (room.isHost && gate?.onAction == null) {
            GlassIconButton(
                Icons.Default.Link,
                t("room.useLink"),
                onClick = { linkOpen.value = true }
            )
            Spacer(Modifier.width(8.dp))
        }
        // With no player, the meter shows zero drift and the idle correction state instead of
        // failing.
        val drift = if (player != null) player.driftSec else 0.0
        val correcting = player?.correcting ?: Correcting.IDLE
        DriftMeter(
            drift,
            correcting
        )
    }
}
