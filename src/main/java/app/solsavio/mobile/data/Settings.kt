package app.solsavio.mobile.data

/**
 * Everything the user edits in Settings, as a single immutable value held in
 * the [SettingsStore]'s StateFlow.
 */
data class Settings(
    val name: String = "Viewer",
    val roomName: String = "CNor Room",
    val password: String = "",
    val lastAddress: String = "",
    val autoReady: Boolean = false,
    val ui: UiSettings = UiSettings(),
)
