package app.solsavio.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Video-stage content layout: the reel + compact transport row, laid
 * over a top-to-bottom gradient that is stronger at the bottom so the
 * transport icons and reel stay legible over the video.
 *
 * Slots into [VideoStage]'s `content`, which supplies the AnimatedVisibility
 * header.
 */
@Composable
fun VideoStageContent(
    player: RoomPlayerState,
    ghosts: List<Ghost>,
    /** Trailing slot passed on to the transport row. */
    transportTrailing: @Composable () -> Unit,
) {
    // Gradient stops: clear at the top, 45% black at 35% of the height, 72% black at the bottom
    // edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.35f to Color.Black.copy(alpha = 0.45f),
                    1f to Color.Black.copy(alpha = 0.72f),
                )
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        // Reel sits above the transport row, which keeps the transport icons on the darkest band
        // of the gradient.
        Reel(player = player, ghosts = ghosts)
        Spacer(Modifier.height(6.dp))
        TransportRow(
            player = player,
            trailing = { transportTrailing() },
        )
    }
}
