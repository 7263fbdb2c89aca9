/*
 * Outcome of a gate check; every field except reason has a default.
 */
package app.solsavio.mobile.net

data class GateResult(
    val reason: GateReason,
    val message: String = "",
    val announcements: List<Announcement> = emptyList(),
    val downloadUrl: String? = null,
)
