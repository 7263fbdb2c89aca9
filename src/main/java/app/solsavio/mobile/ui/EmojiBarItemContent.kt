/*
 * Renders one emoji cell of a lazy grid and toggles it in a selection capped at eight. A selected
 * cell gets a wash, and an unselected cell is dimmed and disabled once the cap is reached. Each
 * change is reported to onChange as a new list.
 */
package app.solsavio.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solsavio.mobile.ui.theme.CNorPalette
import app.solsavio.mobile.ui.theme.CNorRadii

private class EmojiBarItemContent(
    private val items: List<String>,
    private val emojis: List<String>,
    private val palette: CNorPalette,
    private val onChange: (List<String>) -> Unit,
) {
    /**
     * i must be a valid index into items, or items[i] throws.
     */
    @Composable operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val e = items[i]; val added = e in emojis
        // With eight selected, only selected cells stay clickable, so they can still be removed.
        val full = emojis.size >= 8
        val interaction = remember { MutableInteractionSource() }
        // The clip comes before the background, so the wash follows the rounded corners.
        Box(Modifier.padding(3.dp).size(38.dp).clip(RoundedCornerShape(CNorRadii.sm)).background(if (added) palette.accentWash else Color.Transparent)
            .clickable(interactionSource = interaction, indication = null, enabled = !full || added, onClick = remember(onChange, added, emojis, e) {
                {
                    // Toggle the emoji, allowing at most 8 selected
                    val next = if (added) emojis - e else if (emojis.size < 8) emojis + e else emojis
                    // onChange fires only on a real change, so a ninth pick reports nothing.
                    if (next != emojis) onChange(next)
                }
            }),
            contentAlignment = Alignment.Center) { Text(e, fontSize = 20.sp, modifier = Modifier.alpha(if (full && !added) 0.3f else 1f)) }
    }
}
