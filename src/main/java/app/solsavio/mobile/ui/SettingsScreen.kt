package app.solsavio.mobile.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.solsavio.mobile.data.Settings
import app.solsavio.mobile.i18n.Lang
import app.solsavio.mobile.i18n.t

/**
 * Display name, language, animations, and the credits with the app version. Every change is
 * handed on at once; there is nothing to save.
 */
@Composable
fun SettingsScreen(
    settings: Settings,
    appVersion: String,
    onBack: () -> Unit,
    onOpenLink: (String) -> Unit,
    onName: (String) -> Unit,
    onLanguage: (Lang) -> Unit,
    onReduceMotion: (Boolean) -> Unit,
) {
    var name by remember { mutableStateOf(settings.name) }

    FormScaffold(
        eyebrow = t("set.kicker"),
        title = t("set.title"),
        onBack = onBack,
        content = {
            GroupLabel(t("about.title"))
            Credits("${t("about.version")} $appVersion", settings.ui.lang.rtl, onOpenLink)
        },
    ) {
        FormGroup {
            FormRow(label = t("set.displayName"), value = name, onValueChange = { name = it; onName(it) })
        }
        FormGroup(label = t("set.language"), hint = t("set.languageHint")) {
            Box(Modifier.padding(8.dp)) {
                Segmented(Lang.entries.map { it.native }, Lang.entries.indexOf(settings.ui.lang)) {
                    onLanguage(Lang.entries[it])
                }
            }
        }
        FormGroup(label = t("set.atmosphere")) {
            // The switch reads "animations on", the setting stores the opposite.
            FormToggle(t("set.animations"), t("set.animationsHint"), !settings.ui.reduceMotion) {
                onReduceMotion(!it)
            }
        }
    }
}
