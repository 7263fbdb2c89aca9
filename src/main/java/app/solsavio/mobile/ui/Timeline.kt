/*
 * Draws a seek bar and turns taps and drags into seek requests by mapping a pointer's x position
 * to a 0..1 fraction of the bar width, then to seconds. Two pieces of state drive what is shown.
 * `drag` follows the finger during a drag. `pending` holds the dot at the last seek target until
 * playback reports a nearby time or a timeout passes. Each frame shows the drag position first,
 * then the pending target, then `timeSec`. That one value places the fill, the dot and the bubble.
 */
package app.solsavio.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.solsavio.mobile.ui.theme.CNor
import kotlinx.coroutines.delay
import kotlin.math.abs

/** Seek bar: rail, fill, position dot, drag bubble, and ghost event markers. */
@Composable
fun Timeline(
    timeSec: Double,
    durationSec: Double,
    ghosts: List<Ghost> = emptyList(),
    enabled: Boolean,
    onSeek: (Double) -> Unit,
) {
    val c = CNor.colors
    // Holds a 0..1 fraction only while a drag is in progress. Being non-null also makes the time
    // bubble appear.
    val drag = remember { mutableStateOf<Float?>(null) }
    // Pairs the seek target in seconds with a millisecond timestamp, so two seeks to the same time
    // are still unequal values.
    var pending by remember { mutableStateOf<Pair<Double, Long>?>(null) }

    // Settle the snap-back: once the playhead lands near the seeked target, or after a
    // safety timeout.
    LaunchedEffect(timeSec, pending) {
        // Reruns on each playhead update: with a target of 30.0 s, a reported 29.0 s is within 1.2
        // s and clears it.
        pending?.let { target ->
            if (abs(timeSec - target.first) <= SEEK_EPSILON) pending = null
        }
    }
    // Keyed only on `pending`, so each new seek cancels the running timeout and starts a fresh
    // one.
    LaunchedEffect(pending) {
        val p = pending ?: return@LaunchedEffect
        delay(SEEK_SETTLE_MS)
        // Clears only the seek this effect waited for, leaving any newer target in place.
        if (pending == p) pending = null
    }

    // Drag beats pending beats playback: dragging to 0.25 of a 200 s track shows 50 s.
    val shown = drag.value?.let { it * durationSec } ?: pending?.first ?: timeSec
    // A zero or negative duration yields 0 rather than dividing by it.
    val fraction = if (durationSec > 0) (shown / durationSec).toFloat().coerceIn(0f, 1f) else 0f
    // A disabled bar or unknown duration takes no input and is drawn in the muted color.
    val dead = !enabled || durationSec <= 0

    BoxWithConstraints(Modifier.height(28.dp)) {
        // The same pixel width maps pointer x to a fraction and places the dot and ticks, so the
        // two stay aligned.
        val widthPx = with(LocalDensity.current) { maxWidth.toPx() }

        // Horizontal position in px as a 0..1 fraction of the bar width.
        fun fractionOf(x: Float) = (x / widthPx).coerceIn(0f, 1f)

        Box(
            Modifier
                .fillMaxWidth()
                .align(Alignment.CenterStart)
                .pointerInput(dead, durationSec) {
                    // Keys restart the detector when `dead` or the duration changes. Returning
                    // early installs no tap handler.
                    if (dead) return@pointerInput
                    detectTapGestures {
                        val f = fractionOf(it.x)
                        // `pending` is set before `onSeek` so the dot stays at the tapped spot
                        // until playback catches up.
                        pending = f * durationSec to System.nanoTime() / 1_000_000L
                        onSeek(f * durationSec)
                    }
                }
                .pointerInput(dead, durationSec) {
                    // Returning early installs no drag handler while the bar is dead.
                    if (dead) return@pointerInput
                    detectDragGestures(onDragStart = { s ->
                        drag.value = fractionOf(s.x)
                    }, onDrag = { change, _ ->
                        change.consume()
                        drag.value = fractionOf(change.position.x)
                    }, onDragEnd = {
                        drag.value?.let {
                            // Commits the last dragged fraction. Clearing `drag` afterwards makes
                            // the display fall back to this pending target.
                            pending = it * durationSec to System.nanoTime() / 1_000_000L
                            onSeek(it * durationSec)
                        }
                        drag.value = null
                    }, onDragCancel = { drag.value = null })
                },
        ) {
            // Rail
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(3.dp))
                    .background(c.sunk)
            )
            // Fill
            Box(
                Modifier
                    .fillMaxWidth(fraction)
                    .height(6.dp)
                    .align(Alignment.CenterStart)
                    .clip(RoundedCornerShape(3.dp))
                    .background(if (dead) c.text3 else c.accent)
            )
            // Ghost event ticks
            if (durationSec > 0) {
                // Each tick is 2 dp wide and shifted 1 dp left to center it: time 100 s of 200 s
                // on a 300 px bar sits at 150 px.
                ghosts.forEach { g ->
                    val pos = (g.timeSec / durationSec).toFloat().coerceIn(0f, 1f)
                    Box(
                        Modifier
                            .align(Alignment.CenterStart)
                            .offset(x = with(LocalDensity.current) { (pos * widthPx).toDp() } - 1.dp)
                            .size(width = 2.dp, height = 12.dp)
                            .background(c.text3)
                    )
                }
            }
            // Position dot
            val dotX = with(LocalDensity.current) { (widthPx * fraction).toDp() }
            // Shifts left by half its 14 dp size so the dot's center lands on the fraction.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = dotX - 7.dp)
                    .size(14.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (dead) c.text3 else c.accent)
            )
            // Drag bubble
            if (drag.value != null) {
                // Floats 24 dp above the bar, shifted 20 dp left of the dot.
                Box(
                    Modifier
                        .align(Alignment.TopStart)
                        .offset(x = dotX - 20.dp, y = (-24).dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(c.glass3)
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    // Shows `shown`, which equals the drag position while this bubble is visible.
                    Text(timecode(shown), color = c.text, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * Tolerance in seconds for treating the playhead as having reached a seek target.
 */
private const val SEEK_EPSILON = 1.2
/**
 * Milliseconds after which a pending target is dropped even if playback never reports reaching it.
 */
private const val SEEK_SETTLE_MS = 2500L
