package app.solsavio.mobile.net

/**
 * Example: with fa = "x" and en = "", pick("en") returns "x".
 */
data class LocalizedText(val fa: String, val en: String) {
    /** The string for the UI language; when blank, falls back to en, then fa. */
    fun pick(lang: String): String = (if (lang == "en") en else fa).ifBlank { en.ifBlank { fa } }
}
