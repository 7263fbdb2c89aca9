/*
 * Reads the palette from LocalPalette, so it works only inside composable code.
 */
package app.solsavio.mobile.ui.theme

import androidx.compose.runtime.Composable

object CNor {
    val colors: CNorPalette
        @Composable get() = LocalPalette.current
}
