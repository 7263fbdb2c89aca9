package app.solsavio.mobile.net

private data class Blocker(val id: String, val name: String, val reason: String)
