/*
 * Draws a horizontal row of emoji chips plus a trailing toggle, all reading one editing flag that
 * the caller owns and shares. Tapping a chip outside edit mode passes its text to onFire. In edit
 * mode, the tap passes a new list without that emoji to onChange, and the row changes only once
 * the caller supplies that new list. The toggle flips the flag, which swaps every chip's badge,
 * the toggle icon and its background on recomposition.
 */
package app.solsavio.mobile.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solsavio.mobile.i18n.t
import app.solsavio.mobile.ui.theme.CNorPalette

/// The emoji bar body: a row of emoji chips followed by an edit toggle.
/// Tapping a chip fires it; while editing, tapping a chip removes it from
/// the row instead.
internal class EmojiBarContent(
    private val emojis: List<String>,
    private val onChange: (List<String>) -> Unit,
    private val onFire: (String) -> Unit,
    private val palette: CNorPalette,
    private val editing: MutableState<Boolean>,
) {
    /**
     * Must be called from inside an AnimatedVisibility content block, since it is declared with
     * that scope as its receiver.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
        // Chips keep the list's order, and an empty list leaves only the toggle.
        for (s in (emojis)) {
            // Keying by the emoji text keeps each chip's remembered interaction source with that
            // emoji when another one is removed and the rest shift.
            key(s) {
            // The click reads the flag at tap time, and removal drops every equal entry, so
            // ["a","b","a"] with "a" tapped gives ["b"].
            Box(contentAlignment = Alignment.Center, modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { if (editing.value) { onChange(emojis.filterNot { it == s }) } else onFire(s) }) {
                Text(s, fontSize = 21.sp)
                if (editing.value) {
                    // Remove badge in the chip's top-end corner while editing.
                    Box(Modifier.align(Alignment.TopEnd).size(15.dp).clip(CircleShape).background((palette.danger)), contentAlignment = Alignment.Center) { Icon(Icons.Filled.Close, null, modifier = Modifier.size(10.dp), tint = Color.White) }
                }
            } /* end key */ }
        }
        // Edit toggle: "+" starts editing, a checkmark on a tinted circle ends it.
        Box(contentAlignment = Alignment.Center, modifier = Modifier
            .size(38.dp)
            .clip(CircleShape)
            .background(if (editing.value) palette.accentWash else Color.Transparent)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { editing.value = !editing.value }) {
            // Both the icon and its accessibility label follow the flag, using the localized done
            // or edit text.
            Icon(if (editing.value) Icons.Filled.Check else Icons.Filled.Add, if (editing.value) t("room.doneEditing") else t("room.editEmojiRow"), modifier = Modifier.size(17.dp), tint = if (editing.value) palette.accentInk2 else Color.White.copy(alpha = 0.75f))
        }
        // Leaves a 3dp gap after the toggle at the row's end.
        Spacer(Modifier.width(3.dp))
    }
    }
}
