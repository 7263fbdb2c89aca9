package app.solsavio.mobile.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/** Builds the chat log's lazy list items. */
internal class ChatLogItemsBuilder(
    private val items: List<ChatLine>,
    private val selfName: String,
    private val onReply: (ChatLine) -> Unit,
    private val onReact: (ChatLine, String) -> Unit,
    private val reacting: MutableState<ChatLine?>,
) : (LazyListScope) -> Unit {
    /**
     * Lets the builder be passed where a LazyListScope lambda is expected; every call adds the
     * same items, taken from the lists held at construction.
     */
    override fun invoke(scope: LazyListScope) {
        chatLogItems(items, selfName, onReply, onReact, reacting, scope)
    }
}
