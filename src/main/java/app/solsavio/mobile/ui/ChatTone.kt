package app.solsavio.mobile.ui

import org.json.JSONObject

/**
 * Pure decisions for the chat surface: which tone a line carries, how long it
 * lives as a toast, which lines pop a toast at all, and how lines are merged.
 */

/** Hard ceiling on how many toasts can be on screen at once. */
const val MAX_TOASTS = 4

/** Event code → visual tone. */
fun toneFor(line: ChatLine): Tone {
    // User lines are always SAY; the code is only read for system lines.
    if (line.kind != "system") return Tone.SAY
    // Unknown codes and a null code fall back to INFO.
    return when (line.code) {
        // Lifecycle / info.
        "roomOpen", "roomOpenOnline", "renamed" -> Tone.INFO
        // Someone arrived.
        "joined" -> Tone.JOIN
        // Someone left.
        "left" -> Tone.LEAVE
        // Player intent: paused / resumed / seeked — auto-resume too.
        "paused", "resumed", "seeked", "autoResumed" -> Tone.MOVE
        // Waiting on a peer or on the player.
        "waitingReady", "pausedNotReady", "pausedBuffering" -> Tone.WAIT
        // Anomaly we recovered from, or be on the lookout for.
        "hostLost", "playerRecovered" -> Tone.WARN
        // Terminal event for this user.
        "roomClosed", "kicked", "banned", "wasKicked", "wasBanned" -> Tone.BAD
        else -> Tone.INFO
    }
}

/**
 * How long a toast lives, in milliseconds. Longer for chat and the
 * bad-news tiers.
 */
fun lifeFor(tone: Tone): Long = when (tone) {
    // BAD lasts longest at 7 s and chat comes next; every tone not listed here gets the 4.2 s
    // default.
    Tone.SAY -> 5_600L
    Tone.BAD -> 7_000L
    Tone.WARN -> 5_200L
    else -> 4_200L
}

/**
 * Whether a chat line should pop a toast. A user line from ourselves is
 * suppressed; system lines always pop.
 */
fun worthShowing(line: ChatLine, selfName: String): Boolean =
    line.kind == "system" || line.from != selfName

/**
 * Merge key for a line. System lines with the same code and params share a
 * key; user lines are keyed on (at, from).
 */
fun mergeKey(line: ChatLine): String =
    if (line.kind != "system") "say:${line.at}:${line.from}"
    else "sys:${line.code}:${line.params?.toString() ?: "null"}"
