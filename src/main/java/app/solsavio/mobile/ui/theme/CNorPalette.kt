package app.solsavio.mobile.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Semantic color roles for the c-nor mobile app.
 *
 * Read this from anywhere with `CNor.colors.accent`, etc.
 */
data class CNorPalette(
    // Surfaces
    val void: Color,
    val void2: Color,

    // Text ink
    val text: Color,
    val text2: Color,
    val text3: Color,

    // Accent
    val accent: Color,
    val accent2: Color,
    val accentInk: Color,
    val accentWash: Color,
    val accentFill: Color,
    val accentGlow: Color,
    val accentInk2: Color,

    // Semantic
    val danger: Color,
    val good: Color,
    val warn: Color,

    // Glass veils
    val glass1: Color,
    val glass2: Color,
    val glass3: Color,

    // Accent washes at increasing intensity
    val washSm: Color,
    val washMd: Color,
    val washLg: Color,
    val washXl: Color,

    // Hairline separators
    val separator: Color,
    val hair2: Color,

    // Sunken surfaces
    val sunk: Color,
    val sunkDeep: Color,

    // Glass panel fill (top → bottom) and its two-tone rim
    val panelTop: Color,
    val panelMid: Color,
    val panelBottom: Color,
    val rimTop: Color,
    val rimEdge: Color,

    // Strong rim for the selected / active pane
    val rimStrongTop: Color,
    val rimStrongEdge: Color,

    // Value mark fill (top → bottom)
    val markTop: Color,
    val markBottom: Color,

    val isDark: Boolean,
)
