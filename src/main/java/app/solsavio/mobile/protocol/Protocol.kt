package app.solsavio.mobile.protocol

import android.os.SystemClock

// msg/PROTOCOL_VERSION / DISCOVERY_MAGIC / DISCOVERY_PORT / DEFAULT_ROOM_PORT —
// the wire contract. Wire keys stay camelCase.
const val PROTOCOL_VERSION = 2

/**
 * Changing the marker or port stops discovery between devices that disagree on them.
 */
const val DISCOVERY_MAGIC = "CNOR-BEACON-1"
const val DISCOVERY_PORT = 47700

// The port the embedded Socket.IO server listens on when hosting.
const val DEFAULT_ROOM_PORT = 47701

// The host's play-state / clock beat — four beats per second.
const val STATE_INTERVAL_MS = 250L

// Beat for the host's control frames.
const val CONTROL_INTERVAL_MS = 250L

// nowMs/isEmoji — local helpers the wire protocol relies on.

// A monotonic millisecond clock. elapsedRealtime never runs backwards or jumps on
// an NTP or wall-clock step, so timing math built on it can't be corrupted by the
// date being adjusted — unlike anything derived from currentTimeMillis.
fun nowMs(): Long = SystemClock.elapsedRealtime()

/**
 * \p{Cn} matches code points the runtime's Unicode tables leave unassigned, so those pass as emoji
 * too.
 */
private val EMOJI_REGEX =
    Regex(
        "\\p{So}|\\p{Cn}|[\\u2600-\\u27BF]|[\\uD83C-\\uDBFF\\uDC00-\\uDFFF]|[#*0-9]\\uFE0F?\\u20E3",
    )
private val WHITESPACE_OR_CONTROL = Regex("[\\s\\p{Cc}]")

// True when the trimmed input is at most 24 chars, has no whitespace or control
// characters, and contains an emoji.
fun isEmoji(value: String?): Boolean {
    if (value == null) return false
    val text = value.trim()
    // The 24-char cap counts UTF-16 units, so one multi-code-point emoji sequence can use several
    // of them.
    if (text.isEmpty() || text.length > 24) return false
    // Any space or control char rejects the value, so "hi 😀" fails even though it contains an
    // emoji.
    if (WHITESPACE_OR_CONTROL.containsMatchIn(text)) return false
    return EMOJI_REGEX.containsMatchIn(text)
}
