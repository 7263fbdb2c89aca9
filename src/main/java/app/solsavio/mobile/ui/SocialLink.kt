package app.solsavio.mobile.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** A social link with its icon, brand colour and URL. */
internal data class SocialLink(
    val key: String,
    val icon: ImageVector,
    val brand: Color,
    val url: String,
)
