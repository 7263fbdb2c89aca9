/*
 * Draws brief layers over the room screen, each fed by its caller's lists and callbacks.
 * FullscreenToasts compares the incoming chat list with the last key it handled, turns new lines
 * into Toast entries in its own state list, and a polling loop drops each entry once its age
 * reaches lifeFor(tone). ToastCard renders one entry. EmojiBlasts keys one Blast per BlastEvent;
 * each runs a fixed 3000 ms animation and then passes its id to onDone. EmojiBar keeps only its
 * two open flags locally, while the chosen emoji list belongs to the caller and edits go out
 * through onChange.
 */
package app.solsavio.mobile.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SentimentSatisfied
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solsavio.mobile.i18n.t
import app.solsavio.mobile.ui.theme.CNor
import app.solsavio.mobile.ui.theme.CNorPalette
import app.solsavio.mobile.ui.theme.CNorRadii

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Overlays drawn over the room view: EmojiBar is the emoji tray, EmojiBlasts shows
// rising emoji bursts, and FullscreenToasts stacks brief cards for new chat lines.

@Composable
private fun ToastCard(t: Toast, reduceMotion: Boolean) {
    val c = CNor.colors
    // Starts hidden and is set visible by the effect after the first composition, so
    // AnimatedVisibility sees a false to true change and plays the enter transition; starting at
    // true would show the card with no enter animation.
    val visible = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { visible.value = true }
    // Fade-only when motion is reduced, otherwise slide in from the left plus fade.
    val enter = if (reduceMotion) {
        fadeIn(tween(160))
    } else {
        // The slide starts half the card's own width to the left, so a card 240 px wide enters
        // from -120 px.
        slideInHorizontally(tween(320)) { full -> -full / 2 } + fadeIn(tween(260))
    }
    AnimatedVisibility(
        visible = visible.value,
        enter = enter,
        exit = fadeOut(tween(200)),
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(CNorRadii.md))
                .background(Color.Black.copy(alpha = 0.62f))
                .rim(shape = RoundedCornerShape(CNorRadii.md))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tone-coloured side stripe.
            Box(
                Modifier
                    .width(3.dp)
                    .height(28.dp)
                    .clip(RoundedCornerShape(CNorRadii.pill))
                    .background(toneColor(t.tone, c)),
            )
            Spacer(Modifier.width(9.dp))
            // Weight without fill lets the text column shrink to the width that is left but not
            // stretch, so a short line gives a narrow card and long lines wrap within the 320 dp
            // cap set in FullscreenToasts.
            Column(Modifier.weight(1f, fill = false)) {
                if (t.tone == Tone.SAY) {
                    // Only chat messages show the sender.
                    Text(
                        t.line.from,
                        style = MaterialTheme.typography.labelSmall,
                        color = toneColor(t.tone, c),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    Spacer(Modifier.height(1.dp))
                }
                Text(
                    text = lineText(t.line),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White,
                    maxLines = 3,
                )
            }
        }
    }
}

/**
 * Gives the side-stripe colour and, for SAY, the sender-name colour; GOOD and JOIN share c.good,
 * and any tone not listed falls to c.accentInk2.
 */
private fun toneColor(tone: Tone, c: CNorPalette): Color = when (tone) {
    Tone.BAD -> c.danger
    Tone.WARN -> c.warn
    Tone.GOOD, Tone.JOIN -> c.good
    Tone.SAY -> c.accent
    Tone.LEAVE -> c.text3
    else -> c.accentInk2
}

// Stacked, non-interactive toast cards for new chat lines (at most four).
@Composable
fun FullscreenToasts(
    messages: List<ChatLine>,
    selfName: String,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
) {
    // Newest toast first; the list is owned here and only changed by the two effects below.
    val toasts = remember { mutableStateListOf<Toast>() }
    // Counter for toast ids; the first toast gets 1 and values are never reused, so each
    // key(t.seq) stays unique.
    var seq by remember { mutableIntStateOf(0) }
    // Key of the newest line already handled; starts at the current last line so the
    // existing backlog is skipped.
    var seen by remember { mutableStateOf(messages.lastOrNull()?.key) }

    // Restarts only when the last line's key changes; a change that leaves the last key the same
    // triggers nothing.
    LaunchedEffect(messages.lastOrNull()?.key) {
        val firedKey = messages.lastOrNull()?.key
        // On the first run seen already equals the last key, so nothing from the backlog is shown.
        if (firedKey == seen) return@LaunchedEffect
        // With keys [a, b, c, d] and seen = b, lastSeen is 1 and fresh is [c, d]; if seen is no
        // longer in the list, lastSeen is -1 and every line counts as fresh.
        val lastSeen = messages.indexOfLast { it.key == seen }
        val fresh = messages.drop(lastSeen + 1)
        // Set before filtering, so lines skipped by worthShowing still count as handled and are
        // not looked at again.
        seen = firedKey
        fresh.forEach { line ->
            if (!worthShowing(line, selfName)) return@forEach
            val mk = mergeKey(line)
            // A line whose merge key matches a toast on screen does not add a card; that toast
            // keeps its position and its lifetime restarts from now.
            val i = toasts.indexOfFirst { it.key == mk }
            if (i >= 0) toasts[i] = toasts[i].copy(born = System.currentTimeMillis())
            else {
                seq += 1
                // New toasts go in at index 0, so when the list is full the trim below drops the
                // oldest cards from the end.
                toasts.add(0, Toast(seq, mk, toneFor(line), line, System.currentTimeMillis()))
                while (toasts.size > MAX_TOASTS) toasts.removeAt(toasts.lastIndex)
            }
        }
    }
    // Expiry pruning.
    LaunchedEffect(Unit) {
        while (true) {
            // Pruning runs every 250 ms, so a toast can stay up to about 250 ms past
            // lifeFor(tone).
            delay(250)
            val now = System.currentTimeMillis()
            toasts.removeAll { now - it.born >= lifeFor(it.tone) }
        }
    }

    Column(
        modifier = modifier.widthIn(max = 320.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Iterates newest first, so the newest card sits at the top of the column.
        toasts.forEach { t ->
            // Keyed by seq so child state (enter-animation) survives list mutations.
            key(t.seq) { ToastCard(t, reduceMotion) }
        }
    }
}

// ── EmojiBlasts (full-screen layer) ─────────────────────────────────────────
// Each blast rises from the bottom, drifts sideways and fades out; the sender's
// name sits under the emoji. `onDone(id)` is called once a blast has finished.
@Composable
fun EmojiBlasts(
    blasts: List<BlastEvent>,
    onDone: (Long) -> Unit,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
) {
    Box(modifier.fillMaxSize()) {
        // Keying by id keeps each Blast's Animatables attached to its event; if an event leaves
        // the list early, its effect is cancelled and onDone is not called for it.
        blasts.forEach { b -> key(b.id) { Blast(b, onDone, reduceMotion) } }
    }
}

// Total on-screen time of a blast.
private const val BLAST_LIFE_MS = 3000L

@Composable
private fun BoxScope.Blast(b: BlastEvent, onDone: (Long) -> Unit, reduceMotion: Boolean) {
    val density = LocalDensity.current
    // Pseudo-random spread derived from the id.
    val startX = ((b.id * 53) % 46 - 23).toInt()          // -23..+22 dp
    // For id 1 (odd): -1 times (14 + 17 % 22) gives -31 dp of drift by the end of the rise.
    val wobble = ((if (b.id % 2 == 0L) 1 else -1) * (14 + (b.id * 17) % 22)).toInt() // ±14..35
    // For id 1: 29 % 13 is 3 and 3 - 6 gives -3 degrees; for non-negative ids the range is -6 to
    // +6.
    val rotEnd = (b.id * 29 % 13 - 6).toFloat()
    val rise = remember { Animatable(0f) }   // 0..1: drives rise, sideways drift and rotation
    val fade = remember { Animatable(0f) }
    // Scale starts at 0.45 and pops to full size in the first 400 ms.
    val pop = remember { Animatable(0.45f) }

    LaunchedEffect(b.id) {
        // Only fade animates here; rise and pop keep their start values, so the blast stays at its
        // starting spot, size and angle.
        if (reduceMotion) {
            // fade in (150) + hold + fade out (300) = BLAST_LIFE_MS.
            fade.animateTo(1f, tween(150))
            delay(BLAST_LIFE_MS - 450)
            fade.animateTo(0f, tween(300))
            onDone(b.id)
        } else {
            // coroutineScope returns only after all three children finish; rise runs 3000 ms and
            // the fade chain runs 150 + 2550 + 300 = 3000 ms, so onDone fires about BLAST_LIFE_MS
            // after start.
            coroutineScope {
                launch { rise.animateTo(1f, tween(BLAST_LIFE_MS.toInt())) }
                launch { pop.animateTo(1f, tween(400)) }
                launch {
                    fade.animateTo(1f, tween(150))
                    delay(BLAST_LIFE_MS - 450)
                    fade.animateTo(0f, tween(300))
                }
            }
            onDone(b.id)
        }
    }

    // rise 0→1 maps to 0 → -260dp (up) + wobble; rotation turns along the way.
    val dy = (-260f * rise.value).dp
    val dx = (wobble * rise.value).dp
    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .offset(x = startX.dp + dx, y = dy - 40.dp)
            .alpha(fade.value)
            .scale(pop.value)
            .rotate(rotEnd * rise.value),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(b.emoji, fontSize = 40.sp)
        Text(
            b.from,
            style = MaterialTheme.typography.labelSmall,
            color = Color.White.copy(alpha = 0.85f),
            maxLines = 1,
        )
    }
}

// ── EmojiBar (emoji tray with a reaction grid above it) ─────────────────────
// A smiley toggle reveals the chosen emojis; a grid of all reactions can be
// shown above the tray to change which emojis are chosen.
@Composable
fun EmojiBar(
    emojis: List<String>,
    onFire: (String) -> Unit,
    onChange: (List<String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = CNor.colors
    // Whether the tray of chosen emojis is shown; the grid needs both this and panelOpen.
    var open by remember { mutableStateOf(false) }
    // Whether the reaction grid above the tray is shown.
    var panelOpen by remember { mutableStateOf(false) }

    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // ── floating reaction panel (anchored above the toggle) ─────────────
        AnimatedVisibility(
            visible = open && panelOpen,
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(140)),
        ) {
            // Adaptive columns are at least 44 dp wide; at the full 420 dp width, minus 16 dp
            // padding, that gives 404 / 44 = 9 columns, and the fixed 180 dp height scrolls the
            // rest.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 44.dp),
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .height(180.dp)
                    .clip(RoundedCornerShape(CNorRadii.lg))
                    .background(Color.Black.copy(alpha = 0.72f))
                    .rim(shape = RoundedCornerShape(CNorRadii.lg))
                    .padding(8.dp),
            ) {
                // Every reaction is listed; ones already in emojis get a tinted circle.
                items(REACTIONS) { reaction ->
                    val on = reaction in emojis
                    Box(
                        modifier = Modifier
                            .height(38.dp)
                            .background(
                                if (on) c.accent.copy(alpha = 0.22f) else Color.Transparent,
                                CircleShape,
                            )
                            .clickable {
                                // Removing uses list minus, which drops the first match; adding
                                // appends at the end, so new picks show last in the tray. The list
                                // here is not changed; the caller must pass the new one back.
                                val next = if (on) emojis - reaction else emojis + reaction
                                onChange(next)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(reaction, fontSize = 21.sp)
                    }
                }
            }
        }

        // ── toggle pill ─────────────────────────────────────────────────────
        if (open && panelOpen) Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(CNorRadii.pill))
                .background(Color.Black.copy(alpha = 0.55f))
                .rim(shape = RoundedCornerShape(CNorRadii.pill))
                .padding(horizontal = 5.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chosen emojis and the "+" button share one fade, so they appear and disappear
            // together.
            AnimatedVisibility(
                open,
                enter = fadeIn(tween(220)),
                exit = fadeOut(tween(160)),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tapping an emoji only calls onFire; the tray stays open for more taps.
                    emojis.forEach { emoji ->
                        Box(
                            modifier = Modifier
                                .size(38.dp)
                                .clip(CircleShape)
                                .clickable { onFire(emoji) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(emoji, fontSize = 21.sp)
                        }
                    }
                    // Shows or hides the reaction grid above the tray.
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(
                                if (panelOpen) c.accent.copy(alpha = 0.22f) else Color.Transparent
                            )
                            .clickable { panelOpen = !panelOpen },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("+", color = Color.White, fontSize = 21.sp)
                    }
                }
            }
            // Passing a null indication with this source turns off the ripple; the open state
            // shows only through the background tint and the icon.
            val interaction = remember { MutableInteractionSource() }
            // The tap target keeps a fixed size; only the icon swaps.
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(
                        if (open) Color.White.copy(alpha = 0.14f) else Color.Transparent
                    )
                    .clickable(interactionSource = interaction, indication = null) {
                        // Closing also clears panelOpen, so reopening shows only the tray until
                        // "+" is tapped again.
                        if (open) {
                            open = false
                            panelOpen = false
                        } else {
                            open = true
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The icon shrinks from 21 dp to 17 dp when it swaps to Close; the 38 dp target
                // around it stays the same.
                Icon(
                    if (open) Icons.Default.Close else Icons.Default.SentimentSatisfied,
                    contentDescription = t(if (open) "room.hideEmoji" else "room.showEmoji"),
                    modifier = Modifier.size(if (open) 17.dp else 21.dp),
                    tint = Color.White,
                )
            }
        }
    }
}
