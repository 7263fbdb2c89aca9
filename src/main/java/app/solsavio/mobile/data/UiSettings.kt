package app.solsavio.mobile.data

import app.solsavio.mobile.i18n.Lang

/** User-tweakable UI preferences. */
data class UiSettings(
    val reduceMotion: Boolean = false,
    val theme: String = "dark",
    val lang: Lang = Lang.FA,
    val blastEmojis: List<String> = emptyList(),
)
