/*
 * Draws the animated overlay for the full-screen stage: a dimmed full-size box with a top bar and,
 * at the bottom, the reel above its transport controls. The class keeps its constructor values,
 * and the `content` lambda reads them whenever it composes. A host that gives it an
 * AnimatedVisibilityScope runs it. The chat button writes into the two MutableState holders passed
 * in, so the caller sees those changes. All other actions go out through the callbacks, and the
 * class holds no state of its own.
 */
package app.solsavio.mobile.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.solsavio.mobile.i18n.t

/**
 * Animated overlay of the full-screen stage: a top bar with the title and the ready, chat and exit
 * controls, and the reel with its transport row at the bottom.
 */
internal class FullscreenStageAnimatedContent(
    private val title: String,
    private val ready: Boolean,
    private val onToggleReady: () -> Unit,
    private val onExit: () -> Unit,
    private val chatOpen: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val player: RoomPlayerState,
    private val ghosts: List<Ghost>,
    private val blastEmojis: List<String>,
    private val onFireBlast: (String) -> Unit,
    private val onChangeBlastEmojis: (List<String>) -> Unit
) {
    /**
     * Because `content` is a val, this lambda is built once per instance and closes over the
     * constructor values, so a new title or ready flag needs a new instance.
     */
    val content: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.34f))
        ) {
            // The title has weight 1f, so it takes the width left over and the three buttons keep
            // their size; with maxLines 1, a long title is cut short instead of pushing the
            // buttons off the row.
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge
                )
                Spacer(Modifier.width(10.dp))
                // The ready flag picks which translation key labels the button and is also passed
                // to the button itself.
                StageIconButton(
                    Icons.Default.Check,
                    t(if (ready) "room.imReady" else "room.markReady"),
                    onToggleReady,
                    ready
                )
                Spacer(Modifier.width(10.dp))
                StageIconButton(
                    Icons.AutoMirrored.Filled.Chat,
                    t("room.chat"),
                    remember {
                        {
                            // Opening the chat also keeps the controls shown
                            chatOpen.value = true
                            controlsVisible.value = true
                        }
                    }
                )
                Spacer(Modifier.width(10.dp))
                StageIconButton(
                    Icons.Default.CloseFullscreen,
                    t("room.exitFullscreen"),
                    onExit
                )
            }
            // This column is pinned to the bottom centre, below the top bar drawn in the same box.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Reel(player, ghosts)
                Spacer(Modifier.height(10.dp))
                // TransportRow takes a trailing composable; the drift meter reads the player's
                // drift and correcting state, and the emoji bar gets the emoji list with its fire
                // and edit callbacks.
                TransportRow(player) {
                    DriftMeter(player.driftSec, player.correcting)
                    Spacer(Modifier.width(8.dp))
                    EmojiBar(blastEmojis, onFireBlast, onChangeBlastEmojis)
                }
            }
        }
    }
}
