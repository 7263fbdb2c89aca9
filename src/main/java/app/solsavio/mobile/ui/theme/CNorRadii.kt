/*
 * Fixed corner radii, ascending from 6dp to 28dp.
 */
package app.solsavio.mobile.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Corner radii.
 */
object CNorRadii {
    val xs: Dp = 6.dp
    val sm: Dp = 9.dp
    val md: Dp = 12.dp
    val lg: Dp = 16.dp
    val xl: Dp = 22.dp
    val xxl: Dp = 28.dp
    /**
     * Oversized so shapes clamp into fully round ends.
     */
    val pill: Dp = 999.dp
}
