package app.solsavio.mobile.ui

/** Item key for the chat log, built from the index and the line. */
internal class ChatLogItemKey(
    private val key: (Int, ChatLine) -> Any,
    private val items: List<ChatLine>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the lookup throws before the key function runs.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
