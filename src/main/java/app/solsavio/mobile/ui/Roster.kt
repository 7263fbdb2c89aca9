/*
 * Renders a room's participant list in Compose. RosterList shows an empty-state message, or one
 * RosterRow per entry with 1dp dividers between rows. Each row derives a playback state from the
 * entry's flags through playbackOf, and that state picks the icon and the fallback label. A
 * recognized waiting reason overrides the label. The drift readout appears only while the user is
 * playing and past the threshold. The kick and ban buttons call onKick with the entry id and a ban
 * flag.
 */
package app.solsavio.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.solsavio.mobile.i18n.t
import app.solsavio.mobile.ui.theme.CNor
import kotlin.math.abs

// ─── Roster ──────────────────────────────────────────────────────────────────
// A playing user whose drift exceeds this many seconds gets a warning readout.

private const val DRIFT_WARN_S = 1.5

/** Playback state of a roster entry. */
private fun playbackOf(u: RosterEntry): Playback = when {
    // Order matters here. An entry that is not running or not loaded reads OFF even if it is
    // stalled or paused. Stalled outranks paused, so an entry that is both stalled and paused
    // shows BUFFERING.
    !u.running || !u.loaded -> Playback.OFF
    u.stalled -> Playback.BUFFERING
    u.paused -> Playback.READY
    else -> Playback.PLAYING
}

private enum class Playback { OFF, BUFFERING, READY, PLAYING }

private fun iconFor(pb: Playback): ImageVector = when (pb) {
    // OFF and BUFFERING share the same icon, so only the label text tells them apart.
    Playback.OFF, Playback.BUFFERING -> Icons.Default.Movie
    Playback.READY -> Icons.Default.Pause
    Playback.PLAYING -> Icons.Default.PlayArrow
}

private fun labelKeyFor(pb: Playback) = when (pb) {
    Playback.OFF -> "room.pbOff"
    Playback.BUFFERING -> "drift.buffering"
    Playback.READY -> "room.pbReady"
    Playback.PLAYING -> "room.pbPlaying"
}

/** Label key for the reason the user is being waited on, or null when the
 *  generic playback label should be shown. */
private fun waitLabelKey(waiting: String): String? = when (waiting) {
    "buffering" -> "set.waitBuffering"
    "loading" -> "set.waitLoading"
    "seeking" -> "set.waitSeeking"
    "notReady" -> "set.waitNotReady"
    "gone" -> "set.waitGone"
    else -> null
}

@Composable
fun RosterList(
    users: List<RosterEntry>,
    selfName: String,
    canKick: Boolean,
    onKick: (id: String, ban: Boolean) -> Unit,
) {
    val c = CNor.colors
    // With no users, this shows the localized empty message and returns early, so no Column or
    // dividers are emitted.
    if (users.isEmpty()) {
        Text(
            t("room.nobodyHere"),
            style = MaterialTheme.typography.bodySmall,
            color = c.text3,
            modifier = Modifier.padding(14.dp),
        )
        return
    }
    Column {
        // Dividers go only between rows because index 0 gets none, so three users yield two
        // dividers.
        users.forEachIndexed { i, u ->
            if (i > 0) RosterDivider()
            RosterRow(u, selfName, canKick, onKick)
        }
    }
}

/** 1dp separator between rows. */
@Composable
private fun RosterDivider() {
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(CNor.colors.separator)
    )
}

@Composable
private fun RosterRow(
    u: RosterEntry,
    selfName: String,
    canKick: Boolean,
    onKick: (String, Boolean) -> Unit,
) {
    val c = CNor.colors
    val pb = playbackOf(u)
    // abs makes the check symmetric, so a drift of -2.0 or +2.0 warns. A drift of exactly 1.5 does
    // not warn, because the comparison is strict. Users who are paused, buffering or off never
    // warn, whatever their drift.
    val drifting = pb == Playback.PLAYING && abs(u.drift) > DRIFT_WARN_S

    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatar — 36 dp circle, 2 dp ready/not border, initial.
        RosterAvatar(u.name, u.ready)
        Spacer(Modifier.width(10.dp))

        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(u.name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, color = c.text)
                // The "you" tag matches by name rather than id, so any entry whose name equals
                // selfName gets tagged.
                if (u.name == selfName) {
                    Spacer(Modifier.width(6.dp))
                    Text("(${t("room.you")})", style = MaterialTheme.typography.labelSmall, color = c.text3)
                }
                if (u.isHost) {
                    Spacer(Modifier.width(6.dp))
                    Text(t("room.host"), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = c.accentInk2)
                }
            }
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(iconFor(pb), contentDescription = null, modifier = Modifier.size(12.dp), tint = c.text3)
                Spacer(Modifier.width(4.dp))
                // A waiting value from the known set replaces the playback label. Any other
                // string, including an empty one, falls back to labelKeyFor(pb).
                Text(
                    t(waitLabelKey(u.waiting) ?: labelKeyFor(pb)),
                    style = MaterialTheme.typography.labelSmall,
                    color = c.text3,
                )
                if (drifting) {
                    Spacer(Modifier.width(6.dp))
                    Text(signed(u.drift, 1), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = c.warn)
                }
            }
        }

        // Host entries never get kick or ban buttons, even when canKick is true. Kick passes
        // ban=false and ban passes ban=true, both with the same entry id.
        if (canKick && !u.isHost) {
            GlassIconButton(Icons.Default.Logout, t("room.kick"), Modifier.size(32.dp), onClick = { onKick(u.id, false) })
            Spacer(Modifier.width(6.dp))
            GlassIconButton(Icons.Default.Block, t("room.ban"), Modifier.size(32.dp), tint = c.danger, onClick = { onKick(u.id, true) })
        }
    }
}

/** 36 dp circular avatar with a 2 dp ready (green) / not-ready (red) ring and
 *  the user's first initial. */
@Composable
private fun RosterAvatar(name: String, ready: Boolean) {
    val c = CNor.colors
    Box(
        Modifier
            .size(36.dp)
            .border(2.dp, if (ready) c.good else c.danger, CircleShape)
            .padding(2.dp)
            .clip(CircleShape)
            .background(c.glass2),
        contentAlignment = Alignment.Center,
    ) {
        // Leading whitespace is trimmed before the initial is taken, so "  ana" shows "A". An
        // empty or all-blank name shows '?'.
        Text(
            (name.trim().firstOrNull() ?: '?').uppercaseChar().toString(),
            style = MaterialTheme.typography.bodyMedium,
            color = c.text2,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
