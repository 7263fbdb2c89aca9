package app.solsavio.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Renders one line of the chat log. */
internal class ChatLogItemContent(
    private val items: List<ChatLine>,
    private val messages: List<ChatLine>,
    private val selfName: String,
    private val onReply: (ChatLine) -> Unit,
    private val onReact: (ChatLine, String) -> Unit,
    private val reacting: MutableState<ChatLine?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The previous line comes from messages, not items, so both lists must line up by index.
        // At index 0 there is no previous line, so the first item always starts a group.
        val prev = messages.getOrNull(index - 1)
        // Group consecutive lines of the same kind and author; a reply
        // always starts a new group.
        val grouped = prev != null && prev.kind == item.kind && prev.from == item.from && item.reply == null
        // Any kind other than "system" renders as a message row. A long press stores the line in
        // reacting.
        when (item.kind) {
            "system" -> SystemLine(item, first = !grouped)
            else -> MessageRow(
                item, selfName, grouped = grouped,
                onReply = onReply, onReact = onReact,
                onLongPress = { reacting.value = item },
            )
        }
    }
}
