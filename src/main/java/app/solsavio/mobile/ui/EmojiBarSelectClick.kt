package app.solsavio.mobile.ui

import androidx.compose.runtime.MutableState

/**
 * Adapts EmojiBarSelectHandler.select to a no-argument callback, returning its result unchanged.
 */
private class EmojiBarSelectClick(private val onChange: (List<String>) -> Unit, private val emojis: List<String>, private val onPick: (String) -> Unit, private val emoji: String, private val state: MutableState<String?>) : () -> Any? {
    override fun invoke(): Any? {
        return EmojiBarSelectHandler.select(onChange, emojis, onPick, emoji, state)
    }
}
