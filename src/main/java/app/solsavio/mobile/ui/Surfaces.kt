package app.solsavio.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.solsavio.mobile.ui.theme.CNor

/** A 1dp rim along [shape], graded from the top colour to the edge colour over the first 5dp; [strong] uses the strong rim colours. */
fun Modifier.rim(shape: Shape, strong: Boolean = false): Modifier = composed {
    val colors = CNor.colors
    val top = if (strong) colors.rimStrongTop else colors.rimTop
    val edge = if (strong) colors.rimStrongEdge else colors.rimEdge
    // The lambda is remembered per shape and colours. Size and density are read at draw time, so
    // resizing needs no new lambda.
    val draw: ContentDrawScope.() -> Unit = remember<ContentDrawScope.() -> Unit>(shape, top, edge) {
        {
            // Content is drawn first so the rim strokes on top of it.
            drawContent()
            val outline = shape.createOutline(size, layoutDirection, this)
            // p is where 5dp falls as a fraction of the height. For example, 10px over 200px gives
            // 0.05. The floor of 0.01 keeps the stop above 0. Shapes shorter than 5dp clamp to 1.
            // Zero height skips the division.
            val p = if (size.height > 0f) (5.dp.toPx() / size.height).coerceIn(0.01f, 1f) else 1f
            drawOutline(
                outline = outline,
                brush = Brush.verticalGradient(0f to top, p to edge, 1f to edge),
                style = Stroke(width = 1.dp.toPx()),
            )
        }
    }
    this.drawWithContent(draw)
}

/** A lifted glass surface: shadow, clip, an optional [backing] colour under the panel gradient, and a rim. */
fun Modifier.glassPanel(
    shape: Shape,
    elevation: Dp = 14.dp,
    strongRim: Boolean = true,
    backing: Color? = null,
): Modifier = composed {
    val colors = CNor.colors
    // The shadow comes before clip because clipping first would cut it off. The backgrounds follow
    // clip to take the shape. The rim comes last to sit above both fills.
    this
        .shadow(elevation, shape, clip = false, ambientColor = colors.sunkDeep, spotColor = colors.sunkDeep)
        .clip(shape)
        .then(if (backing != null) Modifier.background(backing) else Modifier)
        .background(
            Brush.verticalGradient(
                0f to colors.panelTop,
                0.42f to colors.panelMid,
                1f to colors.panelBottom,
            ),
        )
        .rim(shape, strongRim)
}

/** Card surface for a group of rows: a clipped glass fill with a rim. */
fun Modifier.groupCard(shape: Shape): Modifier = composed {
    val colors = CNor.colors
    this.clip(shape).background(colors.glass2).rim(shape)
}

/** A radial glow in the accent colour, fading out by 70% of the radius. */
@Composable
fun accentGlowBrush(): Brush {
    val colors = CNor.colors
    // An unspecified centre places the glow at the middle of the drawn area.
    return Brush.radialGradient(
        0f to colors.accentGlow,
        0.7f to colors.accentGlow.copy(alpha = 0f),
        1f to colors.accentGlow.copy(alpha = 0f),
        center = Offset.Unspecified,
    )
}
