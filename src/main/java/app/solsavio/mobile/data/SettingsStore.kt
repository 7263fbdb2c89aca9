/*
 * Keeps user settings in a private SharedPreferences file and mirrors them in a MutableStateFlow.
 * The flow's first value comes from load(), which fills each missing key with a default. From then
 * on, update computes the next value from the in-memory state, writes every field in one editor
 * and publishes it. Readers observe only the read-only state.
 */
package app.solsavio.mobile.data

import android.content.Context
import android.content.SharedPreferences
import app.solsavio.mobile.i18n.Lang
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persistent settings backed by SharedPreferences. State is exposed as a
 * [StateFlow] so Compose screens recompose reactively.
 */
class SettingsStore(context: Context) {
    /**
     * The application context keeps the store from holding on to the Activity passed in.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("cnor.settings", Context.MODE_PRIVATE)

    /**
     * Declared after prefs so that prefs is already initialized when load() runs during
     * construction.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<Settings> = _state.asStateFlow()

    private fun load(): Settings {
        val name = prefs.getString(KEY_NAME, null) ?: "Viewer"
        val roomName = prefs.getString(KEY_ROOM_NAME, null) ?: "CNor Room"
        val password = prefs.getString(KEY_PASSWORD, null) ?: ""
        val lastAddress = prefs.getString(KEY_LAST_ADDRESS, null) ?: ""
        val autoReady = prefs.getBoolean(KEY_AUTO_READY, false)

        val reduceMotion = prefs.getBoolean(KEY_REDUCE_MOTION, false)
        val theme = prefs.getString(KEY_THEME, null) ?: "dark"
        // A missing language key is read as "fa", and the stored code is resolved through
        // Lang.from.
        val lang = Lang.from(prefs.getString(KEY_LANG, null) ?: "fa")
        // For example, a stored "a\n\nb" loads as [a, b]; an entry that itself contains a newline
        // would come back split.
        val blasts = prefs.getString(KEY_BLAST_EMOJIS, null)
            ?.split("\n")
            ?.filter { it.isNotBlank() }
            ?: emptyList()
        val ui = UiSettings(reduceMotion = reduceMotion, theme = theme, lang = lang, blastEmojis = blasts)

        return Settings(name, roomName, password, lastAddress, autoReady, ui)
    }

    /** Apply [transform], persist the result in a single edit and publish it. */
    fun update(transform: (Settings) -> Settings) {
        // Reads the current in-memory state, not the preferences, so the transform always sees the
        // last published value.
        val next = transform(_state.value)
        // apply() updates the in-memory preferences at once and commits to disk in the background,
        // so a crash right after may lose the write.
        prefs.edit()
            .putString(KEY_NAME, next.name)
            .putString(KEY_ROOM_NAME, next.roomName)
            .putString(KEY_PASSWORD, next.password)
            .putString(KEY_LAST_ADDRESS, next.lastAddress)
            .putBoolean(KEY_AUTO_READY, next.autoReady)
            .putBoolean(KEY_REDUCE_MOTION, next.ui.reduceMotion)
            .putString(KEY_THEME, next.ui.theme)
            .putString(KEY_LANG, next.ui.lang.code)
            // Stored as a newline-joined list; blank entries are dropped on load.
            .putString(KEY_BLAST_EMOJIS, next.ui.blastEmojis.joinToString("\n"))
            .apply()
        // Published after the edit; StateFlow skips values equal to the current one, so a no-op
        // update causes no recomposition.
        _state.value = next
    }

    /**
     * Changing any of these keys makes previously saved values unreadable, and load would return
     * defaults for them.
     */
    private companion object {
        const val KEY_NAME = "name"
        const val KEY_ROOM_NAME = "roomName"
        const val KEY_PASSWORD = "password"
        const val KEY_LAST_ADDRESS = "lastAddress"
        const val KEY_AUTO_READY = "autoReady"

        const val KEY_REDUCE_MOTION = "ui.reduceMotion"
        const val KEY_THEME = "ui.theme"
        const val KEY_LANG = "ui.lang"
        const val KEY_BLAST_EMOJIS = "ui.blastEmojis"
    }
}
