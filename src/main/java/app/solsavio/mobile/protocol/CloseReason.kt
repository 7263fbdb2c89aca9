package app.solsavio.mobile.protocol

// Reason values carried by a `room:closed` event.
object CloseReason {
    /**
     * These strings travel in room:closed events, so changing one breaks matching on the other
     * side.
     */
    const val HOST_LEFT = "host_left"
    const val KICKED = "kicked"
    const val BANNED = "banned"
}
