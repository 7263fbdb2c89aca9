package app.solsavio.mobile

/** The app's five screens. */
internal enum class Screen { HOME, HOST, JOIN, ROOM, SETTINGS }
