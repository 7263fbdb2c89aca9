/*
 * Draws a small card that shows playback drift as a dot on a short horizontal track, next to a
 * label for the correction state and the signed drift value. Drift is clamped to ±1.5, mapped to a
 * position along the track, and animated with a spring so the dot glides to each new value. Zero
 * drift puts the dot on the centre mark. Two private helpers map each `Correcting` state to the
 * dot colour and to the translation key for the label.
 */
package app.solsavio.mobile.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

import app.solsavio.mobile.i18n.t
import app.solsavio.mobile.sync.Correcting
import app.solsavio.mobile.ui.theme.CNor
import app.solsavio.mobile.ui.theme.CNorPalette
import app.solsavio.mobile.ui.theme.CNorRadii

import kotlin.math.max
import kotlin.math.min

/** The sync correctional system visualised with ONE needle. */
@Composable
fun DriftMeter(drift: Double, correcting: Correcting) {
    val c = CNor.colors
    // Clamps drift to ±1.5 so the dot never leaves the track. For example, a drift of 3.0 is drawn
    // the same as 1.5.
    val clamped = max(-1.5, min(1.5, drift))
    val trackWidth = 36.dp
    // Maps -1.5…1.5 onto 0…36dp of track. For example, 0 gives 0.5 × 36 = 18dp (the centre), -1.5
    // gives 0dp, and 0.75 gives 0.75 × 36 = 27dp.
    val x by animateDpAsState(
        ((clamped / 1.5).toFloat() * 0.5f + 0.5f) * trackWidth,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 220f),
        label = "drift-needle"
    )

    Row(
        modifier = Modifier
            .groupCard(RoundedCornerShape(CNorRadii.md))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 4dp-high box stacks the track, the centre mark and the dot. The dot's offset of x
        // minus 2.5dp (half its 5dp size) centres it on the animated position.
        Box(Modifier.width(trackWidth).height(4.dp), contentAlignment = Alignment.CenterStart) {
            // track
            Box(
                Modifier
                    .width(trackWidth)
                    .height(2.dp)
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(1.dp))
                    .background(c.separator)
            )
            // centre mark
            Box(
                Modifier
                    .width(1.5.dp)
                    .height(8.dp)
                    .align(Alignment.Center)
                    .background(c.text3)
            )
            // needle
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = x - 2.5.dp)
                    .size(5.dp)
                    .clip(CircleShape)
                    .background(needleColor(c, correcting))
            )
        }
        Spacer(Modifier.width(10.dp))
        // The column has a fixed 84dp width, and both texts clip instead of wrapping, so the card
        // keeps a constant size whatever the label length.
        Column(
            modifier = Modifier.width(84.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                t(correctingLabelKey(correcting)),
                color = c.text3,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Clip
            )
            // Shows the unclamped drift, so the text can read beyond ±1.5 while the dot stays
            // pinned at the track end.
            Text(
                signed(drift, 2),
                color = c.text2,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Clip
            )
        }
    }
}

/**
 * LOCKED, BUFFERING and SEEK get their own colours. The remaining states (IDLE, CATCHING_UP and
 * SLOWING) share the accent colour.
 */
private fun needleColor(c: CNorPalette, state: Correcting) = when (state) {
    Correcting.LOCKED -> c.good
    Correcting.BUFFERING -> c.warn
    Correcting.SEEK -> c.danger
    else -> c.accentInk2
}

/**
 * This `when` has no `else` branch, so every `Correcting` state must have a key here. Adding a
 * state will not compile until a key is added.
 */
private fun correctingLabelKey(state: Correcting) = when (state) {
    Correcting.IDLE -> "drift.idle"
    Correcting.CATCHING_UP -> "drift.catching-up"
    Correcting.SLOWING -> "drift.slowing"
    Correcting.BUFFERING -> "drift.buffering"
    Correcting.SEEK -> "drift.seek"
    Correcting.LOCKED -> "drift.locked"
}
