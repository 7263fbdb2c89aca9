package app.solsavio.mobile.ui

/**
 * A chat event shown as a toast: its sequence number [seq], a [key], its [tone], the [line] it
 * shows, and the time it was [born].
 */
internal data class Toast(
    val seq: Int,
    val key: String,
    val tone: Tone,
    val line: ChatLine,
    val born: Long,
)
