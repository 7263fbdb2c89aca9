/*
 * Builds themed Compose text inputs from BasicTextField, with every color read from CNor.colors.
 * CNorField shares one interaction source between its text field and a focus-state reader, and
 * that focus state drives two animated colors: the ring and the fill. BareField uses the same
 * text, password and caret setup without any frame, and can switch to a monospace font. In both
 * fields the placeholder is drawn under the editable text only while the value is empty and a
 * placeholder was given. FieldNote, GroupLabel and FieldSpacer supply the helper text, group
 * headings and gaps placed around the fields.
 */
package app.solsavio.mobile.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.solsavio.mobile.ui.theme.CNor
import app.solsavio.mobile.ui.theme.CNorRadii

// Inputs: the boxed text field and the bare field. A focused field lifts to
// the sunk-deep fill and an accent ring around its border.

/**
 * Boxed field with an eyebrow label above it, drawn in the dim text tier.
 */
@Composable
fun CNorField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    placeholder: String? = null,
) {
    val colors = CNor.colors
    val shape = RoundedCornerShape(CNorRadii.md)
    // Remembered so the same source survives recomposition. It is handed to BasicTextField below,
    // and the focus state is read from it, so both must use this one object or focus changes never
    // reach the colors.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()

    // Fades between transparent and accentFill each time focus flips, so the ring eases in and out
    // rather than snapping.
    val borderColor by animateColorAsState(
        targetValue = if (focused) colors.accentFill else Color.Transparent,
        label = "field-focus",
    )
    // The same focus flag moves the fill from sunk to sunkDeep, so ring and fill change together.
    val fill by animateColorAsState(
        targetValue = if (focused) colors.sunkDeep else colors.sunk,
        label = "field-fill",
    )

    Column(modifier = modifier) {
        // Eyebrow label. Skipped when empty.
        if (label.isNotEmpty()) {
            Text(
                text = label,
                color = colors.text3,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 7.dp),
            )
        }
        // Focus ring: a 3dp transparent→accentFill border wrapped in 3dp of
        // padding, so the field inside keeps its size and position.
        val borderShape = RoundedCornerShape(CNorRadii.md + 3.dp)
        // Order matters here. The border is drawn before the 3dp padding, so it sits in that outer
        // band, while clip and background apply only inside it. The ring radius of md + 3dp keeps
        // its curve concentric with the inner shape: with md at 12dp, the ring curves at 15dp
        // around a 12dp inner corner inset by 3dp.
        val fieldModifier = Modifier
            .fillMaxWidth()
            .border(width = 3.dp, color = borderColor, shape = borderShape)
            .padding(3.dp)
            .clip(shape)
            .background(fill)
            .rim(shape)
            .heightIn(min = 46.dp)
            .padding(horizontal = 16.dp)

        Box(modifier = fieldModifier, contentAlignment = Alignment.CenterStart) {
            // The password transformation only changes what is shown, so onValueChange still
            // receives the real characters. The fixed 46dp height matches the box's heightIn
            // minimum.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                interactionSource = interaction,
                keyboardOptions = keyboardOptions,
                visualTransformation =
                    if (password) PasswordVisualTransformation() else VisualTransformation.None,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = colors.text),
                cursorBrush = SolidColor(colors.accentInk2),
                modifier = Modifier.fillMaxWidth().height(46.dp),
                decorationBox = { inner ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) stretches this box across the row, so the placeholder and the
                        // typed text share one origin and the placeholder sits where input will
                        // begin.
                        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                            if (value.isEmpty() && placeholder != null) {
                                Text(
                                    placeholder,
                                    color = colors.text3,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                            // The inner field must be invoked or no text or caret appears. It
                            // comes after the placeholder, so it draws on top.
                            inner()
                        }
                    }
                },
            )
        }
    }
}

/**
 * Bare, borderless text entry. It adds no border, fill, or eyebrow
 * label — just the placeholder and caret on a transparent ground.
 */
@Composable
fun BareField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    password: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    mono: Boolean = false,
) {
    // No interaction source is passed here, so this field has no focus-driven styling.
    val colors = CNor.colors
    // When mono is false the body font family is set explicitly, so only the family changes with
    // the flag. The caller's modifier comes before fillMaxWidth in the chain.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        keyboardOptions = keyboardOptions,
        visualTransformation =
            if (password) PasswordVisualTransformation() else VisualTransformation.None,
        textStyle = MaterialTheme.typography.bodyLarge.copy(
            color = colors.text,
            fontFamily = if (mono) FontFamily.Monospace else MaterialTheme.typography.bodyLarge.fontFamily,
        ),
        cursorBrush = SolidColor(colors.accentInk2),
        modifier = modifier.fillMaxWidth(),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder disappears at the first character typed and returns when the
                // value is cleared.
                if (value.isEmpty() && placeholder != null) {
                    Text(
                        placeholder,
                        color = colors.text3,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                inner()
            }
        },
    )
}

/** Quiet helper line beneath a single field. */
@Composable
fun FieldNote(text: String) {
    // The 4dp side insets match CNorField's label, so note and label align. The top 8dp separates
    // the note from the field above.
    Text(
        text = text,
        color = CNor.colors.text3,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 8.dp),
    )
}

/** Semi-bold eyebrow heading above a group of fields. */
@Composable
fun GroupLabel(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first and this padding is appended after it, so the 8dp bottom
    // gap sits inside whatever the caller sets.
    Text(
        text = text,
        color = CNor.colors.text3,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge,
        modifier = modifier.padding(start = 4.dp, end = 4.dp, bottom = 8.dp),
    )
}

/** Standard vertical gap between fields. */
@Composable
fun FieldSpacer() = Spacer(Modifier.height(22.dp))
