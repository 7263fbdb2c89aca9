/*
 * Defines the shared button styles: two fixed-height pill buttons and one round icon button, each
 * built as a single modifier chain. Every button remembers its own MutableInteractionSource and
 * gives that same instance to pressScale, which reads the pressed state to drive a spring scale,
 * and to pressable, whose clickable emits those presses. Without the shared source the shrink
 * would never run. No ripple is drawn, so the scale is the only press feedback.
 */
package app.solsavio.mobile.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.solsavio.mobile.ui.theme.CNor
import app.solsavio.mobile.ui.theme.CNorRadii

/**
 * Height shared by both pill buttons. Their width comes from the label plus 20dp padding on each
 * side, unless the caller's modifier sets one.
 */
private val BUTTON_HEIGHT = 44.dp
/**
 * One shape is reused for the shadow, clip and rim so that all three outlines line up.
 */
private val BUTTON_SHAPE = RoundedCornerShape(CNorRadii.md)

/**
 * The project's button language: a solid accent pill for the verb that
 * matters, and a glass pill for everything else.
 *
 * Buttons shrink under the finger instead of shimmering.
 */

@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = CNor.colors
    val source = remember { MutableInteractionSource() }

    // Order matters here. Alpha comes before everything else so it also fades the shadow. The
    // shadow precedes clip so it is drawn outside the pill. Padding comes last, so it insets only
    // the label and the click area stays the full pill. When disabled, the 16dp glow drops to zero
    // and clickable reports no presses, so the scale stays at 1.
    Row(
        modifier = modifier
            .scale(pressScale(source, target = 0.96f))
            .alpha(if (enabled) 1f else 0.32f)
            .height(BUTTON_HEIGHT)
            .shadow(
                elevation = if (enabled) 16.dp else 0.dp,
                shape = BUTTON_SHAPE,
                ambientColor = colors.accentGlow,
                spotColor = colors.accentGlow,
            )
            .clip(BUTTON_SHAPE)
            .background(Brush.verticalGradient(listOf(colors.accent2, colors.accent)))
            .rim(BUTTON_SHAPE)
            .pressable(source, enabled, onClick)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label(text, icon, colors.accentInk)
    }
}

@Composable
fun GlassButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = CNor.colors
    val source = remember { MutableInteractionSource() }

    // Same chain as PrimaryButton, except the 8dp shadow stays when disabled and the fill is a
    // flat colour.
    Row(
        modifier = modifier
            .scale(pressScale(source, target = 0.96f))
            .alpha(if (enabled) 1f else 0.32f)
            .height(BUTTON_HEIGHT)
            .shadow(
                elevation = 8.dp,
                shape = BUTTON_SHAPE,
                ambientColor = colors.sunk,
                spotColor = colors.sunk,
            )
            .clip(BUTTON_SHAPE)
            .background(colors.glass3)
            .rim(BUTTON_SHAPE)
            .pressable(source, enabled, onClick)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label(text, icon, colors.text)
    }
}

/** The round icon-only control. */
@Composable
fun GlassIconButton(
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color? = null,
    onClick: () -> Unit,
) {
    val colors = CNor.colors
    val source = remember { MutableInteractionSource() }

    // This button has no enabled flag: pressable always receives true. The 0.92 target shrinks the
    // 40dp circle by about 3.2dp.
    Box(
        modifier = modifier
            .scale(pressScale(source, target = 0.92f))
            .size(40.dp)
            .clip(CircleShape)
            .background(colors.glass2)
            .rim(CircleShape)
            .pressable(source, true, onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A null tint falls back to colors.text2.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(19.dp),
            tint = tint ?: colors.text2,
        )
    }
}

@Composable
private fun Label(text: String, icon: ImageVector?, color: Color) {
    CompositionLocalProvider(LocalContentColor provides color) {
        // The 15dp icon and its 8dp gap appear only when an icon is given. The icon is decorative,
        // with a null description, so the text alone labels the button.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = color)
            Spacer(Modifier.size(8.dp))
        }
        ProvideTextStyle(MaterialTheme.typography.bodyMedium) {
            // Setting the line height equal to the font size removes the extra leading, so the
            // text centres vertically beside the icon.
            Text(
                text = text,
                color = color,
                fontWeight = FontWeight.SemiBold,
                lineHeight = MaterialTheme.typography.bodyMedium.fontSize,
            )
        }
    }
}

/**
 * Passes the caller's source to clickable with no indication. When enabled is false, no clicks or
 * press interactions occur.
 */
private fun Modifier.pressable(
    interaction: MutableInteractionSource,
    enabled: Boolean,
    onClick: () -> Unit,
): Modifier = clickable(
    interactionSource = interaction,
    indication = null,
    enabled = enabled,
    onClick = onClick,
)

/** Animated scale factor: springs to [target] while pressed, back to 1 on release. */
@Composable
private fun pressScale(source: MutableInteractionSource, target: Float): Float {
    val pressed by source.collectIsPressedAsState()
    // A damping ratio of 0.55 is below 1, so the spring overshoots, dipping briefly past the
    // target and past 1 on release. Scale changes only drawing, so the layout size and
    // neighbouring elements do not move.
    val scale by animateFloatAsState(
        targetValue = if (pressed) target else 1f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 900f),
        label = "press",
    )
    return scale
}
