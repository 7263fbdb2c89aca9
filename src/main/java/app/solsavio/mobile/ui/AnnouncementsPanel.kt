/*
 * Shows a fixed-height card of announcements that cycles on a timer, moves on a horizontal swipe,
 * or jumps when a pager dot is tapped. All three paths go through go(), which sets the shared
 * index and the slide direction dir. A dwell effect keyed on index restarts whenever the index
 * changes, so any navigation also resets the timer. The active dot's fill runs over the same
 * DWELL_MS, so it tracks the time left before the next advance. Each body is drawn by
 * AutoSizeText, which steps the font size down until the text fits the space left under the date
 * and title.
 */
package app.solsavio.mobile.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solsavio.mobile.i18n.LocalLang
import app.solsavio.mobile.i18n.t
import app.solsavio.mobile.net.Announcement
import app.solsavio.mobile.ui.theme.CNor
import app.solsavio.mobile.ui.theme.CNorRadii

import kotlinx.coroutines.delay
import kotlin.math.max

/**
 * Used both as the auto-advance delay and as the length of the active dot's fill animation, so the
 * bar is full when the next item appears.
 */
private const val DWELL_MS = 8_000L
/**
 * Converted to pixels when each drag ends; the summed horizontal drag must reach this distance in
 * either direction to change the item.
 */
private val SWIPE_THRESHOLD = 48.dp
/**
 * A fixed height gives AutoSizeText a bounded box to fit into, so the card does not change size
 * from one item to the next.
 */
private val CONTENT_HEIGHT = 180.dp

/**
 * Rotating announcements card: each item dwells [DWELL_MS], can be swiped horizontally,
 * and the pager dots can be tapped; the body text shrinks to fit the fixed panel.
 */
@Composable
fun AnnouncementsPanel(
    announcements: List<Announcement>,
    modifier: Modifier = Modifier,
    reduceMotion: Boolean = false,
) {
    val c = CNor.colors
    val lang = LocalLang.current
    val count = announcements.size
    // Shared by the timer, the swipe handler and the dots. It can briefly point past the end after
    // the list shrinks, until the effect below clamps it.
    var index by remember { mutableIntStateOf(0) }
    // Holds +1 or -1 from the last navigation; transitionSpec reads it to pick the slide
    // direction.
    var dir by remember { mutableStateOf(1) }

    // Wraps any target into range. With count 3, a target of -1 gives ((-1 % 3) + 3) % 3 = 2, and
    // a target of 3 gives 0. An empty list leaves both index and dir unchanged.
    fun go(target: Int, step: Int) {
        if (count < 1) return
        dir = step
        index = ((target % count) + count) % count
    }

    // Clamps the index when the list shrinks: index 4 with count 2 becomes 1, and with count 0 it
    // becomes 0.
    LaunchedEffect(count) { if (index >= count) index = max(0, count - 1) }

    // Dwell; reset by the key change on any swipe/tap.
    LaunchedEffect(index, count) {
        // With zero or one item nothing rotates, so no timer runs.
        if (count < 2) return@LaunchedEffect
        delay(DWELL_MS)
        // Advancing from the last item wraps to the first. The change of index restarts this
        // effect, which schedules the next step.
        go(index + 1, 1)
    }

    val shape = RoundedCornerShape(CNorRadii.lg)
    Column(
        modifier = modifier
            .glassPanel(shape)
            .borderTrace(CNorRadii.lg, c.accent, c.accent2, reduceMotion)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.NotificationsNone, null,
                modifier = Modifier.size(16.dp), tint = c.accent)
            Text(t("announce.title"), color = c.accent,
                style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))

        // An empty list shows only the placeholder text, with no content box and no dots.
        if (count == 0) {
            Text(t("announce.empty"), color = c.text3, style = MaterialTheme.typography.bodySmall)
        } else {
            val panelShape = RoundedCornerShape(CNorRadii.lg)
            val dragMod = Modifier
                .fillMaxWidth()
                .height(CONTENT_HEIGHT)
                .clip(panelShape)
                .background(c.glass1)
                .rim(panelShape)
                .pointerInput(count) {
                    // A single item gets no drag handling, so it cannot be swiped.
                    if (count < 2) return@pointerInput
                    // Sums the signed horizontal movement of one drag. At a density of 2, the
                    // 48.dp threshold is 96 px, so a drag of -100 px moves to the next item and a
                    // drag of +60 px does nothing.
                    var total = 0f
                    detectHorizontalDragGestures(
                        onDragStart = { total = 0f },
                        onDragEnd = {
                            when {
                                // A leftward drag goes forward and a rightward drag goes back.
                                // Drags shorter than the threshold match neither branch and leave
                                // the index unchanged.
                                total <= -SWIPE_THRESHOLD.toPx() -> go(index + 1, 1)
                                total >= SWIPE_THRESHOLD.toPx() -> go(index - 1, -1)
                            }
                            total = 0f
                        },
                        onDragCancel = { total = 0f },
                        onHorizontalDrag = { change, amount ->
                            total += amount
                            change.consume()
                        },
                    )
                }

            Box(modifier = dragMod) {
                // The target index is coerced into range, so a stale index from before the clamp
                // still names a real item.
                AnimatedContent(
                    targetState = index.coerceIn(0, count - 1),
                    modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 12.dp),
                    transitionSpec = {
                        // Slide direction follows the last navigation step.
                        val forward = dir > 0
                        (slideInHorizontally(tween(280)) { if (forward) it else -it } +
                            fadeIn(tween(280))) togetherWith
                            (slideOutHorizontally(tween(220)) { if (forward) -it else it } +
                                fadeOut(tween(220)))
                    },
                    label = "announce",
                ) { i ->
                    // The exiting item keeps its old index, which a shrunk list may no longer hold.
                    val a = announcements.getOrNull(i) ?: return@AnimatedContent
                    // Date and title take their natural height; the weighted AutoSizeText below
                    // gets whatever height remains in the fixed box.
                    Column(modifier = Modifier.fillMaxWidth().fillMaxHeight()) {
                        // Date, title and body are each resolved with the current language code.
                        Text(a.date.pick(lang.code), color = c.text3,
                            style = MaterialTheme.typography.labelSmall)
                        Spacer(Modifier.height(4.dp))
                        Text(a.title.pick(lang.code), color = c.text,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(4.dp))
                        AutoSizeText(
                            text = a.body.pick(lang.code),
                            color = c.text2,
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                        )
                    }
                }
            }

            // Dots appear only when there is more than one item to move between.
            if (count > 1) {
                Spacer(Modifier.height(12.dp))
                // Pager dots, always laid out LTR regardless of the language direction.
                val progress = remember { Animatable(0f) }
                // Restarts the fill at zero on every index change and fills it linearly over the
                // dwell time. With reduceMotion set, it stays at zero and the active dot shows no
                // fill.
                LaunchedEffect(index, count, reduceMotion) {
                    progress.snapTo(0f)
                    if (!reduceMotion) progress.animateTo(1f, tween(DWELL_MS.toInt(), easing = LinearEasing))
                }
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // Forcing LTR keeps dot order matching index order, so the first item's dot is
                    // on the left even in a right-to-left language.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            repeat(count) { i ->
                                val active = i == index
                                // The active dot widens from 7.dp to 26.dp over 320 ms, and the
                                // dot that loses focus narrows back.
                                val width by animateDpAsState(if (active) 26.dp else 7.dp, tween(320), label = "dot-width")
                                // Remembered per dot and passed with a null indication, so a tap
                                // shows no ripple.
                                val interaction = remember { MutableInteractionSource() }
                                Box(
                                    modifier = Modifier
                                        .clickable(interactionSource = interaction, indication = null) {
                                            // The direction comes from comparing the tapped dot
                                            // with the current index. Tapping the active dot keeps
                                            // the same index, so the dwell effect is not restarted
                                            // and the timer keeps running.
                                            go(i, if (i > index) 1 else -1)
                                        }
                                        .padding(horizontal = 3.dp, vertical = 6.dp),
                                ) {
                                    Box(
                                        modifier = Modifier
                                            .width(width).height(7.dp)
                                            .clip(RoundedCornerShape(CNorRadii.pill))
                                            .background(if (active) c.washLg else c.washMd),
                                    ) {
                                        if (active) {
                                            // The fill width is the progress fraction of the dot's
                                            // current width, so it grows as the dwell time passes.
                                            Box(
                                                modifier = Modifier
                                                    .fillMaxHeight()
                                                    .fillMaxWidth(progress.value.coerceIn(0f, 1f))
                                                    .background(c.accent),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Body text that shrinks in 0.5 sp steps down to a floor while it overflows its height.
 * It is not drawn until it fits, so the reduction isn't visible.
 */
@Composable
private fun AutoSizeText(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    minSize: TextUnit = 10.sp,
) {
    // The starting point is the theme's bodySmall size as a plain sp number.
    val base = MaterialTheme.typography.bodySmall.fontSize.value
    // Keyed on the text, so each new announcement starts again from the base size and stays hidden
    // until it has been fitted.
    var size by remember(text) { mutableFloatStateOf(base) }
    var ready by remember(text) { mutableStateOf(false) }
    // Each layout reports whether the text overflowed. Shrinking the size causes another layout,
    // and this repeats until the text fits or reaches the floor. For example, from a base of 12 sp
    // down to 10 sp takes at most four steps: 11.5, 11, 10.5 and 10.
    Text(
        text = text,
        modifier = modifier.drawWithContent { if (ready) drawContent() },
        color = color,
        overflow = TextOverflow.Clip,
        softWrap = true,
        onTextLayout = { result ->
            if (result.didOverflowHeight && size > minSize.value) {
                // max stops the size at the floor, so the last step never goes below minSize.
                size = max(size - 0.5f, minSize.value)
            } else {
                // Reached when the text fits, or when it is already at the floor. In the floor
                // case any remaining overflow is clipped, and drawing then begins.
                ready = true
            }
        },
        style = MaterialTheme.typography.bodySmall.copy(
            fontSize = size.sp,
            lineHeight = (size * 1.35f).sp,
        ),
    )
}
