/*
 * Draws a room screen: a header with the room name, host line and leave/settings buttons, a row
 * with the room code and ready toggle, the video stage, a now-playing bar, and a tab switch
 * between chat and roster, with a chat composer under the chat tab. RoomScreenContent gets room
 * data, callbacks and several MutableState holders through its constructor, and invoke() composes
 * everything from them. The caller keeps the tab, draft, reply target and dialog flags. This code
 * reads and writes those holders, so their values outlive each recomposition and changes to them
 * redraw the screen. User actions leave through the callbacks.
 */
package app.solsavio.mobile.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.solsavio.mobile.i18n.t
import app.solsavio.mobile.ui.theme.CNorPalette
import app.solsavio.mobile.ui.theme.CNorRadii

internal class RoomScreenContent(private val player: RoomPlayerState?, private val gate: StageGate?, private val ghosts: List<Ghost>, private val onSendChat: (String, ChatLine?) -> Unit, private val room: JoinState.InRoom, private val palette: CNorPalette, private val onLeave: () -> Unit, private val settingsOpen: MutableState<Boolean>, private val onToggleReady: () -> Unit, private val onCopyCode: (String) -> Unit, private val fullscreen: MutableState<Boolean>, private val linkOpen: MutableState<Boolean>, private val tab: MutableState<RoomTab>, private val selfName: String, private val onReact: (ChatLine, String) -> Unit, private val replyTo: MutableState<ChatLine?>, private val onKick: (String, Boolean) -> Unit, private val draft: MutableState<String>) {
    @Composable
    operator fun invoke() {
        // The status bar, navigation bar and IME insets are all applied before the side padding,
        // so the column, and with it the composer at its bottom, rises above the keyboard when it
        // opens.
        val modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding().padding(horizontal = 14.dp)
        Column(modifier) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(room.roomName, color = palette.text, fontWeight = FontWeight.SemiBold, maxLines = 1, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(1.dp))
                    val subtitle = buildString {
                        // The host sees the localized own-host label, while everyone else sees the
                        // host's name.
                        append(if (room.isHost) t("room.youHost") else room.hostName)
                        append(" \u00b7 ")
                        append(t("room.ownCopies"))
                    }
                    Text(subtitle, color = palette.text3, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.width(10.dp))
                // Only the host gets the settings button. It only sets settingsOpen to true; this
                // screen shows no settings content itself.
                if (room.isHost) {
                    GlassIconButton(Icons.Default.Settings, t("room.roomSettings"), onClick = { settingsOpen.value = true })
                    Spacer(Modifier.width(8.dp))
                }
                GlassIconButton(Icons.AutoMirrored.Filled.ExitToApp, t("room.leave"), tint = palette.danger, onClick = onLeave)
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                room.roomCode?.let { roomCode ->
                    // The copied value carries the password as "code:password" when the room has one
                    val copyText = room.roomPassword?.let { roomPassword -> "$roomCode:$roomPassword" } ?: roomCode
                    CodeChip(roomCode, { onCopyCode(copyText) })
                }
                // The reconnecting warning shows only for a guest whose room state reports
                // reconnecting; a host never sees it here.
                if (!room.isHost && room.reconnecting) {
                    Spacer(Modifier.width(8.dp))
                    Text(t("sys.reconnecting"), color = palette.warn, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                }
                // This weighted spacer takes the free width, which pushes the ready pill to the
                // row's end whether or not the code chip and warning are present.
                Spacer(Modifier.weight(1f))
                ReadyPill(room.selfReady, onToggleReady)
            }
            Spacer(Modifier.height(12.dp))
            // The status slot is a lambda that builds a fresh RoomScreenStatusContent from the
            // current room, gate, player and linkOpen each time VideoStage composes it.
            VideoStage(player, gate, { fullscreen.value = true }, ghosts, { RoomScreenStatusContent(room, gate, player, linkOpen)() })
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth().groupCard(RoundedCornerShape(CNorRadii.lg)).padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val mediaName = room.mediaName ?: t("room.nothingPlaying")
                // When no media is set, the fallback text is drawn in the dimmer text3 colour, so
                // it reads as a placeholder.
                Text(mediaName, Modifier.weight(1f), color = if (room.mediaName != null) palette.text else palette.text3, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.width(8.dp))
                // Both the chip's label key and its flag need a non-null player that reports
                // ready; a null player counts as idle.
                MetaChip(t(if (player != null && player.ready) "room.vlcConnected" else "room.vlcIdle"), player != null && player.ready)
            }
            Spacer(Modifier.height(12.dp))
            val tabLabels = listOf(t("room.chat"), t("room.viewers"))
            // The selected index is the tab's ordinal, and a tap maps back through
            // RoomTab.entries, so the label list must keep the enum's order: tapping index 1 sets
            // entries[1].
            Segmented(tabLabels, tab.value.ordinal, { index -> tab.value = RoomTab.entries[index] })
            Spacer(Modifier.height(10.dp))
            // With weight(1f), this box fills the height left over after the other rows, so the
            // composer stays at the bottom.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (tab.value) {
                    RoomTab.ROOM -> {
                        Box(Modifier.fillMaxSize().groupCard(RoundedCornerShape(CNorRadii.lg))) {
                            // Choosing reply on a line stores it in replyTo, which the composer
                            // below shows until it is cleared.
                            ChatLog(room.chat, selfName, Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 6.dp), { line -> replyTo.value = line }, onReact)
                        }
                    }
                    RoomTab.PEOPLE -> {
                        Column(Modifier.fillMaxWidth().groupCard(RoundedCornerShape(CNorRadii.lg))) {
                            // The host flag and onKick are passed through, so any kick control and
                            // its rules live in RosterList.
                            RosterList(room.roster, selfName, room.isHost, onKick)
                        }
                    }
                }
            }
            // The composer shows only on the chat tab. The draft and reply target live in
            // caller-owned state, so they survive a switch to the roster and back.
            if (tab.value == RoomTab.ROOM) {
                Spacer(Modifier.height(10.dp))
                ChatComposer(
                    draft.value,
                    { draft.value = it },
                    replyTo.value,
                    { replyTo.value = null },
                    {
                        // The draft and reply are read before they are cleared; clearing first
                        // would send an empty string with no reply target.
                        onSendChat(draft.value, replyTo.value)
                        draft.value = ""
                        replyTo.value = null
                    }
                )
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}
