package app.solsavio.mobile

/** The app's five screens. */
private enum class Screen { HOME, HOST, JOIN, ROOM, SETTINGS }
