/*
 * Maps a lazy list index to its item's content type through contentType.
 */
package app.solsavio.mobile.ui

internal class ReactionSheetContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
