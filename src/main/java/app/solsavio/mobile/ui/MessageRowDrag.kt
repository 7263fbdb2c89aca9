/*
 * Feeds each horizontal drag step into the drag animatable, clamped between -1.4 times the
 * threshold and zero, by launching snapTo on the given scope because the gesture callbacks cannot
 * suspend; ending or cancelling the drag animates the offset back to zero.
 */
package app.solsavio.mobile.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/** Swipe-to-reply gesture for [MessageRow]. Only a leftward pull is
 *  allowed; releasing at or past [thresholdPx] replies to [item]. */
internal suspend fun PointerInputScope.dragToReply(
    drag: Animatable<Float, AnimationVector1D>,
    thresholdPx: Float,
    onReply: (ChatLine) -> Unit,
    item: ChatLine,
    scope: CoroutineScope,
) {
    // Example: with thresholdPx 100, offsets stay within -140..0; a release at -100 or beyond
    // calls onReply, then springs back with stiffness 700.
    detectHorizontalDragGestures(
        onDragEnd = {
            val passed = abs(drag.value) >= thresholdPx
            if (passed) onReply(item)
            scope.launch { drag.animateTo(0f, spring(stiffness = 700f)) }
        },
        onDragCancel = {
            scope.launch { drag.animateTo(0f) }
        },
        onHorizontalDrag = { change, amount ->
            val next = (drag.value + amount).coerceIn(-thresholdPx * 1.4f, 0f)
            scope.launch { drag.snapTo(next) }
            change.consume()
        },
    )
}
