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

/** Adds one lazy item per chat line to [scope], keyed by position and line. */
internal fun chatLogItems(
    items: List<ChatLine>,
    selfName: String,
    onReply: (ChatLine) -> Unit,
    onReact: (ChatLine, String) -> Unit,
    reacting: MutableState<ChatLine?>,
    scope: LazyListScope,
) {
    val content = ChatLogItemContent(items, items, selfName, onReply, onReact, reacting)
    // Called through its class type: passed as the item lambda itself, its composable invoke has no
    // working bridge at run time.
    scope.items(
        count = items.size,
        key = ChatLogItemKey({ index, line -> "$index:${line.key}" }, items),
        contentType = ChatLogItemsType(items),
    ) { index -> content(this, index) }
}
