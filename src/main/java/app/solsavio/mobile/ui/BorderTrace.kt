package app.solsavio.mobile.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI

/**
 * Threads a constant-speed dash around the rounded-rect border of the content,
 * drawn on top of it. The trace is two strokes stacked — a wide low-alpha glow
 * plus a narrow solid core. With [reduceMotion] the dash stays at its start
 * position instead of moving.
 */
fun Modifier.borderTrace(
    cornerRadius: Dp,
    color: Color,
    coreColor: Color = color,
    reduceMotion: Boolean = false
): Modifier = composed {
    val transition = rememberInfiniteTransition(label = "border-trace")
    val progress = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 6_000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "border-trace-phase"
    )
    // With reduceMotion the phase is pinned at 0, so the cached draw key stops changing and the
    // dash stays at its start point.
    val p = if (reduceMotion) 0f else progress.value

    // The draw block is cached on everything it reads, so it is only rebuilt
    // when the radius, phase or colors change. It draws the content first and
    // then the outline strokes on top.
    val onDraw: ContentDrawScope.() -> Unit = remember(cornerRadius, p, color, coreColor) {
        draw@{
            drawContent()
            val stroke = 1.5.dp.toPx()
            val half = stroke / 2f
            // Clamp the radius to half the shorter side of the stroke-inset rect below, so opposite
            // corner arcs cannot overlap.
            val radiusPx = cornerRadius.toPx().coerceAtMost((minOf(size.width, size.height) - stroke) / 2f)
            // Rounded-rect dimensions are the size minus stroke width; clamp so
            // very small targets never invert.
            val rrX = half
            val rrY = half
            val rrW = (size.width - stroke).coerceAtLeast(0f)
            val rrH = (size.height - stroke).coerceAtLeast(0f)
            // The content is already drawn; only the outline is skipped when the inset leaves
            // nothing.
            if (rrW <= 0f || rrH <= 0f) return@draw

            // Perimeter: four straight sides plus four quarter-arcs (2πr).
            val straightX = rrW - 2f * radiusPx
            val straightY = rrH - 2f * radiusPx
            val perim = straightX * 2f + straightY * 2f + 2f * PI.toFloat() * radiusPx
            if (perim <= 0f) return@draw

            // Dash plus gap is half the perimeter, so two dashes run on opposite sides; a 262.8
            // perimeter gives a 39.4 dash and a 92.0 gap.
            val trace = perim * 0.15f
            val gap = perim * 0.5f - trace
            // One cycle shifts the pattern a full perimeter, exactly two pattern lengths, so the
            // restart from 1 back to 0 shows no jump.
            val offset = -p * perim

            // Wide glow under a narrow core.
            drawRoundRect(
                color = color,
                topLeft = Offset(rrX, rrY),
                size = Size(rrW, rrH),
                cornerRadius = CornerRadius(radiusPx, radiusPx),
                style = Stroke(
                    width = stroke * 3f,
                    cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(trace, gap),
                        offset
                    )
                ),
                alpha = 0.4f
            )
            // Drawn after the glow so the solid core sits on top of it.
            drawRoundRect(
                color = coreColor,
                topLeft = Offset(rrX, rrY),
                size = Size(rrW, rrH),
                cornerRadius = CornerRadius(radiusPx, radiusPx),
                style = Stroke(
                    width = stroke,
                    cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(trace, gap),
                        offset
                    )
                )
            )
        }
    }
    drawWithContent(onDraw)
}
