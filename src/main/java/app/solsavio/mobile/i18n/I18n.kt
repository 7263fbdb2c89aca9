package app.solsavio.mobile.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** The active language for the composable tree; defaults to Persian. */
val LocalLang: ProvidableCompositionLocal<Lang> = compositionLocalOf { Lang.FA }

/** Translate [key] in the active language. */
@Composable
fun t(key: String): String =
    translate(LocalLang.current, key)

/** Interpolating form: translate [key] in the active language, substituting [vars]. */
@Composable
fun t(key: String, vararg vars: Pair<String, Any>): String =
    translate(LocalLang.current, key, vars.toMap())
