/*
 * Builds the app's landing screen inside Atmosphere. A top row holds the online count and two
 * glass icon buttons. Below it come the wordmark and tagline, the equal-width Host/Join buttons,
 * the announcements and a donation button at the bottom. HomeScreen holds no state of its own:
 * every tap goes straight to one of the caller's lambdas, and colors and language come from
 * CNor.colors and LocalLang. Two independent infinite transitions animate the online dot and the
 * donation heart. The language's rtl flag picks the wordmark text and the line heights.
 */
package app.solsavio.mobile.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Podcasts
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solsavio.mobile.i18n.LocalLang
import app.solsavio.mobile.i18n.t
import app.solsavio.mobile.net.Announcement
import app.solsavio.mobile.ui.theme.CNor
import app.solsavio.mobile.ui.theme.CNorRadii

/**
 * Home screen: online pill, glass theme/settings buttons, the gradient
 * wordmark, the tagline, the Host/Join actions, the announcements and the
 * donation FAB. `online` is the online user count.
 */
@Composable
fun HomeScreen(
    online: Int,
    isDark: Boolean,
    announcements: List<Announcement> = emptyList(),
    reduceMotion: Boolean = false,
    onHost: () -> Unit,
    onJoin: () -> Unit,
    onSettings: () -> Unit,
    onToggleTheme: () -> Unit,
    onDonate: () -> Unit
) {
    // Colors are read once from CNor.colors, so every color on this screen comes from the same
    // palette.
    val c = CNor.colors
    // Wrapping LocalLang.current in rememberUpdatedState keeps lang pointing at the latest
    // language. lang.rtl then drives both the wordmark text and the tagline line height.
    val lang by rememberUpdatedState(LocalLang.current)
    Atmosphere {
        Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 20.dp)) {
            // ── Top bar: online pill + glass icon buttons ──
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                OnlinePill(online)
                // This weighted spacer takes all the free width, which pushes both icon buttons to
                // the end edge of the row.
                Spacer(Modifier.weight(1f))
                // The icon and label name the theme a tap switches to, not the current one. When
                // isDark is true, the light-mode icon and "theme.toLight" are shown, and the
                // reverse in light mode.
                GlassIconButton(
                    if (isDark) Icons.Filled.LightMode else Icons.Filled.DarkMode,
                    t(if (isDark) "theme.toLight" else "theme.toDark"),
                    onClick = onToggleTheme
                )
                Spacer(Modifier.width(10.dp))
                GlassIconButton(Icons.Filled.Settings, t("home.settings"), onClick = onSettings)
            }

            // This spacer and the one below the announcements both have weight 1f. Leftover height
            // is split evenly between them, so the wordmark-to-announcements block sits vertically
            // centered.
            Spacer(Modifier.weight(1f))

            // ── Hero wordmark ──
            Box(Modifier.align(Alignment.Start)) { Wordmark(lang.rtl) }
            Spacer(Modifier.height(18.dp))
            // RTL (Persian) text gets a looser line height than Latin.
            Text(
                t("home.tagline"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Normal,
                lineHeight = if (lang.rtl) 36.sp else 31.sp,
                color = c.text2
            )

            Spacer(Modifier.height(36.dp))

            // ── Actions (equal width) ──
            Row(Modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Both buttons have weight 1f in the same Row, so they share the width equally
                // once the 12dp gap is taken out.
                PrimaryButton(t("home.host"), Modifier.weight(1f), Icons.Filled.Podcasts, onClick = onHost)
                GlassButton(t("home.join"), Modifier.weight(1f), Icons.Filled.Link, onClick = onJoin)
            }

            // ── Announcements ──
            Spacer(Modifier.height(24.dp))
            AnnouncementsPanel(announcements, Modifier.fillMaxWidth(), reduceMotion)

            Spacer(Modifier.weight(1f))

            // Forced LTR so the FAB sits on the same physical side in every locale
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // DonateFab is the Column's last child, so it sits at the very bottom, aligned to
                // the start edge under the forced LTR direction.
                DonateFab(onDonate)
            }
        }
    }
}

/**
 * The CNor wordmark: a gradient headline with a blurred glow behind it, and
 * the `N` drawn with a second gradient. Persian renders as `سی‌نور` with the
 * `ن` styled the same way.
 */
@Composable
private fun Wordmark(rtl: Boolean) {
    val c = CNor.colors
    // The gradient runs straight down. An end y of positive infinity stretches it to the bottom of
    // the drawn area. markTop holds until 12% of the height, then blends into markBottom, which is
    // reached at 96%.
    val mark = Brush.linearGradient(
        0.12f to c.markTop, 0.96f to c.markBottom,
        start = Offset.Zero, end = Offset(0f, Float.POSITIVE_INFINITY)
    )
    // The accent glyph gets the same top-to-bottom span, blending from accent2 into accent.
    val signature = Brush.linearGradient(
        listOf(c.accent2, c.accent),
        start = Offset.Zero, end = Offset(0f, Float.POSITIVE_INFINITY)
    )
    // addStyle ranges are end-exclusive, so a range like (1, 2) colors exactly one character. Its
    // SpanStyle brush replaces the mark brush for that character only.
    val word = buildAnnotatedString {
        if (rtl) {
            append("\u0633\u06cc\u200c\u0646\u0648\u0631")
            addStyle(SpanStyle(brush = signature), 3, 4) // the ن — 4th char in storage order
        } else {
            append("CNor")
            addStyle(SpanStyle(brush = signature), 1, 2) // the N
        }
    }
    // The glow Box uses matchParentSize, so it takes the Text's size without adding to the
    // measured size. Scale 1.9 then enlarges only its drawing, and blur(40.dp) softens the radial
    // gradient. That gradient fades from half the glow color's alpha at the center to fully clear
    // at the edge.
    Box(contentAlignment = Alignment.Center) {
        // The blurred accent-gradient field behind the letterforms
        Box(
            Modifier
                .matchParentSize()
                .scale(1.9f)
                .blur(40.dp)
                .background(
                    Brush.radialGradient(
                        0f to c.accentGlow.copy(alpha = c.accentGlow.alpha * 0.5f),
                        1f to c.accentGlow.copy(alpha = 0f)
                    )
                )
        )
        // The headline style's brush paints every character with the mark gradient, apart from the
        // one styled span. RTL gets a 76sp line height instead of 64sp at the same 62sp size.
        Text(
            text = word,
            style = MaterialTheme.typography.headlineLarge.copy(brush = mark),
            fontSize = 62.sp,
            lineHeight = if (rtl) 76.sp else 64.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/** The online indicator pill with a live dot. */
@Composable
private fun OnlinePill(online: Int) {
    // The beat value below climbs from 0 to 1 over 1200ms, then runs back down, forever.
    val c = CNor.colors
    // Pulse driving the live dot's halo
    val beat by rememberInfiniteTransition(label = "online")
        .animateFloat(0f, 1f, infiniteRepeatable(tween(1200), RepeatMode.Reverse), label = "online-halo")
    val shape = RoundedCornerShape(CNorRadii.pill)
    Row(
        Modifier
            .glassPanel(shape, 8.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The live dot: a fading halo around a solid core, inside a fixed
        // 19dp box so the halo never changes the row's size
        Box(Modifier.size(19.dp), contentAlignment = Alignment.Center) {
            // The halo grows and fades as beat rises. At beat 0 it is 7dp with alpha 0.22, the
            // same size as the core. At beat 1 it is 19dp with alpha 0, filling the fixed box
            // without resizing it.
            Box(
                Modifier
                    .size((12 * beat + 7).dp)
                    .clip(CircleShape)
                    .background(c.good.copy(alpha = (1f - beat) * 0.22f))
            )
            // The solid core is declared after the halo, so it is drawn on top and stays fully
            // visible.
            Box(Modifier.size(7.dp).clip(CircleShape).background(c.good))
        }
        Spacer(Modifier.width(7.dp))
        // The online count is passed to the localized string as parameter "n".
        Text(
            t("home.online", "n" to online),
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold,
            color = c.text2
        )
    }
}

/** The donation FAB: a 40dp glass circle carrying a pulsing heart. */
@Composable
internal fun DonateFab(onDonate: () -> Unit) {
    val c = CNor.colors
    // Here beat oscillates between 0.5 and 1 over 2500ms and is used as the heart's alpha. The
    // heart therefore pulses but never drops below half opacity.
    val beat by rememberInfiniteTransition(label = "donate")
        .animateFloat(
            0.5f, 1f,
            infiniteRepeatable(tween(2500), RepeatMode.Reverse),
            label = "donate-glow"
        )
    // The interaction source is remembered so the same instance survives recomposition. It is
    // passed to clickable along with indication = null, so a tap shows no ripple.
    val interaction = remember { MutableInteractionSource() }
    // The clip comes before background, so the glass2 fill is drawn as a 40dp circle. rim then
    // traces the same circular edge.
    Box(
        Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(c.glass2)
            .rim(CircleShape)
            .clickable(interactionSource = interaction, indication = null, onClick = onDonate),
        contentAlignment = Alignment.Center
    ) {
        // The danger tint colors the heart. The translated "donate.button" string is its content
        // description for accessibility.
        Icon(
            Icons.Filled.Favorite, t("donate.button"),
            Modifier.size(18.dp).alpha(beat), tint = c.danger
        )
    }
}
