package app.solsavio.mobile.ui

/** A single emoji blast event and who sent it. */
data class BlastEvent(val id: Long, val emoji: String, val from: String)
