package app.solsavio.mobile.ui

import app.solsavio.mobile.net.RoomRules
import app.solsavio.mobile.sync.SyncTuning

/** Where the user stands with a room: nothing yet, joining, hosting, failed, or inside one. */
sealed class JoinState {
    data object Idle : JoinState()
    data object Connecting : JoinState()
    data object Opening : JoinState()
    data class Failed(val message: String) : JoinState()

    /** Inside a room; [roomCode] and [roomPassword] are only known to the host. */
    data class InRoom(
        val roomName: String,
        val hostName: String,
        val roomCode: String? = null,
        val roomPassword: String? = null,
        val isHost: Boolean = false,
        val rules: RoomRules = RoomRules(),
        val tuning: SyncTuning = SyncTuning(),
        val mediaLink: String? = null,
        val mediaName: String? = null,
        val roster: List<RosterEntry> = emptyList(),
        val chat: List<ChatLine> = emptyList(),
        val blasts: List<BlastEvent> = emptyList(),
        val selfReady: Boolean = false,
        val reconnecting: Boolean = false,
    ) : JoinState()
}
