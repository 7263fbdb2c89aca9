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

/** A pick in the emoji bar's picker. */
internal object EmojiBarSelectHandler {
    /**
     * With a row emoji held in [state], [emoji] takes its place in the row and the hold ends;
     * with none held, [emoji] goes to [onPick].
     */
    fun select(onChange: (List<String>) -> Unit, emojis: List<String>, onPick: (String) -> Unit, emoji: String, state: MutableState<String?>): Any? {
        val held = state.value
        if (held == null) return onPick(emoji)
        state.value = null
        return onChange(emojis.map { if (it == held) emoji else it })
    }
}
