package app.solsavio.mobile.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import app.solsavio.mobile.R
import app.solsavio.mobile.ui.theme.CNor

/**
 * The shared backdrop: a static image field, darkened by a vertical void
 * gradient and finished with a radial vignette, with the content on top.
 */
@Composable
fun Atmosphere(content: @Composable () -> Unit) {
    val colors = CNor.colors
    // Children draw in order, so each layer paints over the one before it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.void),
        contentAlignment = Alignment.TopStart,
    ) {
        // Crop fills the whole box at any aspect ratio, trimming the overflow instead of leaving
        // bars.
        Image(
            // Light mode uses its own variant of the backdrop.
            painter = painterResource(
                if (colors.isDark) R.drawable.bg_static else R.drawable.bg_static_light,
            ),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // The void wash, heavier in dark mode than in light mode.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            colors.void.copy(alpha = if (colors.isDark) 0.55f else 0.50f),
                            colors.void.copy(alpha = if (colors.isDark) 0.72f else 0.68f),
                        ),
                    ),
                ),
        )
        // The vignette: darker toward the corners, the focus pulled inward.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        colorStops = arrayOf(
                            0.46f to Color.Transparent,
                            1f to if (colors.isDark) {
                                // The radius is in pixels. Stops run from 0.46 × 1600 = 736 px out
                                // from the centre to 1600 px, so on a small screen the corners
                                // never reach full strength.
                                Color.Black.copy(alpha = 0.50f)
                            } else {
                                // In light mode the vignette is a faint tinted rim.
                                Color(0xFF3C4150).copy(alpha = 0.14f)
                            },
                        ),
                        radius = 1600f,
                    ),
                ),
        )
        // Drawn last, so the content sits above the image, the wash and the vignette.
        content()
    }
}
