package app.solsavio.mobile.ui

/** Content type for chat log items: none. */
internal class ChatLogItemsType(
    private val items: List<ChatLine>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the line keeps the same bounds failure as the key. Every item shares one null
        // content type.
        items[index]
        return null
    }
}
