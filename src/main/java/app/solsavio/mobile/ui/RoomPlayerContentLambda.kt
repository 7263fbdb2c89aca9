package app.solsavio.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Restart lambda that recomposes the room player with the captured arguments and flags.
 */
class RoomPlayerContentLambda(
    private val state: RoomPlayerState,
    private val ghosts: List<Ghost>,
    private val title: String,
    private val players: List<Player>,
    private val chatMessages: List<ChatMessage>,
    private val subtitle: String,
    private val blastEmojis: List<String>,
    private val ready: Boolean,
    private val controlsVisible: Boolean,
    private val onToggleReady: () -> Unit,
    private val onExit: () -> Unit,
    private val header: @Composable () -> Unit,
    private val overlay: @Composable () -> Unit,
    private val onFireBlast: (String) -> Unit,
    private val onChangeBlastEmojis: (List<String>) -> Unit,
    private val onSeek: (Float) -> Unit,
    private val changedFlags: Int,
    private val defaultFlags: Int
) : Function2<Composer, Int, Unit> {

    /**
     * Runs each time this scope recomposes. Every captured argument is passed again as it was when
     * the lambda was built, so recomposition always sees those values.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // The last four arguments are all Int. The compiler cannot catch them being swapped, so
        // changedFlags and defaultFlags must stay ahead of composer and changed.
        roomPlayerContentRestart(
            state,
            ghosts,
            title,
            players,
            chatMessages,
            subtitle,
            blastEmojis,
            ready,
            controlsVisible,
            onToggleReady,
            onExit,
            header,
            overlay,
            onFireBlast,
            onChangeBlastEmojis,
            onSeek,
            changedFlags,
            defaultFlags,
            composer,
            changed
        )
    }
}
