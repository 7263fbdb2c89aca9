/*
 * Builds the app theme from two fixed palettes and a Vazirmatn type scale. CNorTheme picks one
 * palette from darkTheme and maps part of it onto Material3 color roles. It also publishes the
 * whole palette through LocalPalette, so components can read colors that have no Material role.
 * The type scale is built from the rtl flag, and content sees both the Material theme and the
 * palette.
 */
package app.solsavio.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.solsavio.mobile.R

/**
 * Arguments are positional, so they must stay in the order of CNorPalette's constructor
 * parameters. Inserting or moving one value shifts every later field. The closing flag is true
 * here and false in LightPalette.
 */
private val DarkPalette = CNorPalette(
    Color(0xFF07070A), Color(0xFF0D0D13), Color(0xFFF5F3F0), Color(0xFFA9A4A0),
    Color(0xFF87817C), Color(0xFF5FE0A8), Color(0xFF8FECC3),
    Color(0xFF032115), Color(0x245FE0A8), Color(0x3D5FE0A8), Color(0x665FE0A8),
    Color(0xFF5FE0A8), Color(0xFFFF6B5A), Color(0xFF52D17F),
    Color(0xFFE8B23D), Color(0x0BFFFFFF), Color(0x13FFFFFF), Color(0x1CFFFFFF),
    Color(0x09FFFFFF), Color(0x17FFFFFF), Color(0x2BFFFFFF), Color(0x52FFFFFF),
    Color(0x16FFFFFF), Color(0x24FFFFFF), Color(0x42000000), Color(0x6B000000),
    Color(0x17FFFFFF), Color(0x0EFFFFFF), Color(0x0BFFFFFF), Color(0x1CFFFFFF),
    Color(0x0BFFFFFF), Color(0x33FFFFFF), Color(0x14FFFFFF), Color(0xFFFFFFFF),
    Color(0xFFB9B4AE), true,
)

/**
 * Keep each position aligned with the same slot in DarkPalette so that both themes fill the same
 * fields.
 */
private val LightPalette = CNorPalette(
    Color(0xFFEEF0F3), Color(0xFFFFFFFF), Color(0xFF1B1D22), Color(0xFF5B5E66),
    Color(0xFF85878E), Color(0xFF5FE0A8), Color(0xFF8FECC3),
    Color(0xFF032115), Color(0x1A1EAA78), Color(0x2E1EAA78), Color(0x521EAA78),
    Color(0xFF12855C), Color(0xFFFF6B5A), Color(0xFF1C8F4C),
    Color(0xFF96690F), Color(0x0914141E), Color(0x0E14141E), Color(0x1614141E),
    Color(0x0914141E), Color(0x1214141E), Color(0x1F14141E), Color(0x3814141E),
    Color(0x1414141E), Color(0x1F14141E), Color(0x0E14141E), Color(0x1A14141E),
    Color(0xBFFFFFFF), Color(0x80FFFFFF), Color(0x66FFFFFF),
    Color(0xB3FFFFFF), Color(0x0D14141E), Color(0xE6FFFFFF), Color(0x1214141E),
    Color(0xFF23262C), Color(0xFF565A63), false,
)

// Default is the dark palette, so anything rendered without CNorTheme keeps the dark look.
val LocalPalette: ProvidableCompositionLocal<CNorPalette> = compositionLocalOf { DarkPalette }

/**
 * Only these four weights are registered, and they match the four weights that typographyFor
 * requests.
 */
private val VazirmatnFamily = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_medium, FontWeight.Medium),
    Font(R.font.vazirmatn_semibold, FontWeight.SemiBold),
    Font(R.font.vazirmatn_bold, FontWeight.Bold),
)

// Text scale is bumped half a step for RTL.
private fun typographyFor(rtl: Boolean): Typography {
    val family = VazirmatnFamily
    // Only these five body and label sizes change with direction. Headline and title sizes stay
    // fixed. For example, rtl = true gives bodyLarge 15.5sp instead of 15sp, and labelSmall 11.5sp
    // instead of 11sp.
    val base = if (rtl) 15.5f else 15f
    val small = if (rtl) 14.5f else 14f
    val mini = if (rtl) 13.5f else 13f
    val label = if (rtl) 12.5f else 12f
    val tiny = if (rtl) 11.5f else 11f
    // labelLarge reuses the mini size of bodySmall and differs only in its SemiBold weight. Roles
    // not passed here keep Material3's defaults, which do not use VazirmatnFamily.
    return Typography(
        headlineLarge = TextStyle(fontFamily = family, fontWeight = FontWeight.Bold, fontSize = 40.sp),
        headlineMedium = TextStyle(fontFamily = family, fontWeight = FontWeight.Bold, fontSize = 27.sp),
        titleLarge = TextStyle(fontFamily = family, fontWeight = FontWeight.SemiBold, fontSize = 22.sp),
        titleMedium = TextStyle(fontFamily = family, fontWeight = FontWeight.SemiBold, fontSize = 19.sp),
        bodyLarge = TextStyle(fontFamily = family, fontWeight = FontWeight.Normal, fontSize = base.sp),
        bodyMedium = TextStyle(fontFamily = family, fontWeight = FontWeight.Normal, fontSize = small.sp),
        bodySmall = TextStyle(fontFamily = family, fontWeight = FontWeight.Normal, fontSize = mini.sp),
        labelLarge = TextStyle(fontFamily = family, fontWeight = FontWeight.SemiBold, fontSize = mini.sp),
        labelMedium = TextStyle(fontFamily = family, fontWeight = FontWeight.Medium, fontSize = label.sp),
        labelSmall = TextStyle(fontFamily = family, fontWeight = FontWeight.Medium, fontSize = tiny.sp),
    )
}

// Remap Material3's color roles onto the CNor palette and use the Vazirmatn
// typography, scaled for the text direction.
@Composable
fun CNorTheme(
    darkTheme: Boolean,
    rtl: Boolean,
    content: @Composable () -> Unit,
) {
    // The single chosen palette feeds both the color scheme and LocalPalette, so Material roles
    // and direct palette reads stay consistent.
    val p = if (darkTheme) DarkPalette else LightPalette

    // Both branches pass the same role mapping. Only the base scheme differs, so any role not
    // listed, such as tertiary, takes Material3's dark or light default.
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = p.accent,
            onPrimary = p.accentInk,
            secondary = p.accent2,
            background = p.void,
            onBackground = p.text,
            surface = p.void2,
            onSurface = p.text,
            surfaceVariant = p.glass2,
            onSurfaceVariant = p.text2,
            error = p.danger,
            outline = p.separator,
        )
    } else {
        lightColorScheme(
            primary = p.accent,
            onPrimary = p.accentInk,
            secondary = p.accent2,
            background = p.void,
            onBackground = p.text,
            surface = p.void2,
            onSurface = p.text,
            surfaceVariant = p.glass2,
            onSurfaceVariant = p.text2,
            error = p.danger,
            outline = p.separator,
        )
    }

    // The provider sits outside MaterialTheme, so content can read both. A nested CNorTheme
    // replaces the palette for its own subtree only.
    CompositionLocalProvider(LocalPalette provides p) {
        // Typography follows the rtl argument, so switching text direction also changes the body
        // and label sizes.
        MaterialTheme(
            colorScheme = colorScheme,
            typography = typographyFor(rtl),
            content = content,
        )
    }
}
