package app.solsavio.mobile.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The empty state of a stage: a title, supporting [body] text, and an optional [actionLabel]
 * button with [actionIcon] that runs [onAction].
 *
 * [quiet] marks a lower-key variant of the state.
 */
data class StageGate(
    val title: String,
    val body: String = "",
    val actionLabel: String? = null,
    val actionIcon: ImageVector? = null,
    val quiet: Boolean = false,
    val onAction: (() -> Unit)? = null,
)
