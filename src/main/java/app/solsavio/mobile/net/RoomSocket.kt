package app.solsavio.mobile.net

import org.json.JSONException

/**
 * The full-duplex text channel a room engine speaks over; the transport
 * underneath is hidden.
 */
interface RoomSocket {
  /**
   * Callers must handle JSONException from send.
   */
  @Throws(JSONException::class)
  fun send(text: String)

  fun close()

  val isOpen: Boolean

  var onMessage: ((String) -> Unit)?

  var onOpen: (() -> Unit)?

  var onClose: (() -> Unit)?

  var onError: ((String) -> Unit)?
}
