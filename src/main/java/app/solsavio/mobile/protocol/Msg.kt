package app.solsavio.mobile.protocol

// msg — every socket event name the app uses. Used so sends and dispatches can't drift apart.
object Msg {
    // ── Control (synced playback) ───────────────────────────────
    const val CONTROL = "control"
    /**
     * Requests are separate events from CONTROL, so they never share a handler name with control
     * frames.
     */
    const val REQ_PLAY = "req:play"
    const val REQ_PAUSE = "req:pause"
    const val REQ_SEEK = "req:seek"

    // ── Presence / handshake ────────────────────────────────────
    const val READY = "ready"
    const val WELCOME = "welcome"
    const val DENIED = "denied"
    const val ROOM_CLOSED = "room:closed"
    const val ROSTER = "roster"
    const val HELLO = "hello"
    const val RENAME = "rename"

    // ── State / time sync ───────────────────────────────────────
    const val STATE = "state"
    const val PING = "ping"
    const val PONG = "pong"

    // ── Playlist ────────────────────────────────────────────────
    const val PLAYLIST = "playlist"

    // ── Settings ────────────────────────────────────────────────
    const val TUNING = "tuning"

    // ── Messaging ───────────────────────────────────────────────
    const val CHAT = "chat"
    /**
     * CHAT and CHAT_MSG are distinct event names, as are REACT/REACTION and BLAST/BLAST_MSG;
     * merging either pair changes which handler fires.
     */
    const val CHAT_MSG = "chat:msg"
    const val REACT = "react"
    const val REACTION = "reaction"
    const val SYSTEM = "system"

    // ── Generic relay ───────────────────────────────────────────
    const val FILE = "file"
    const val BLAST = "blast"
    const val BLAST_MSG = "blast:msg"
}
