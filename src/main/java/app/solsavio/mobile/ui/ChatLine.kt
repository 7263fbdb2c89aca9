package app.solsavio.mobile.ui

import org.json.JSONObject

/** One row of the chat log — a user message (with optional [reply] quote) or a system line. */
data class ChatLine(
    val from: String,
    val text: String,
    val at: Double,
    val kind: String = "user",
    val code: String? = null,
    val params: JSONObject? = null,
    val reply: ReplyRef? = null,
    val reactions: Map<String, List<String>> = emptyMap()
) {
    // Identity key built from the timestamp and the sender.
    val key: String get() = "$at-$from"
}
