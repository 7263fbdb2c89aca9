package app.solsavio.mobile.ui

/** The emoji bar's blasts while the user has saved none of their own. */
val DEFAULT_BLASTS: List<String> = listOf("😂", "🔥", "😍", "😮", "👏", "❤️")
