package app.solsavio.mobile.ui

import org.json.JSONObject

/** The quoted line a chat message replies to, as the server echoes it back. */
data class ReplyRef(
    val from: String,
    val text: String,
    val kind: String = "user",
    val code: String? = null,
    val params: JSONObject? = null,
    val at: Double = 0.0,
)
