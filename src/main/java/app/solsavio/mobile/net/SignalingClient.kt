/*
 * Holds one WebSocket to the signaling server for a room and turns its JSON frames into callbacks.
 * connect opens the socket with the room code and role in the query and suspends until the socket
 * opens or fails. After that, each text frame is parsed and dispatched by its "t" field to the
 * join, leave, relay, data, signal or closed callback. send writes JSON on the current socket, and
 * close ends it with code 1000. Each RTC transport uses one instance and sets the callbacks before
 * connecting.
 */
package app.solsavio.mobile.net

import android.util.Log
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

private const val TAG = "SignalingClient"
private val SIGNAL_WORKER_URL = System.getProperty("cnor.signalUrl") ?: "wss://signaling-worker.example/connect"
private const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
private const val CODE_LENGTH = 6

/** Random room code drawn from an alphabet without look-alike characters. */
fun createRoomCode(): String {
  val bytes = ByteArray(CODE_LENGTH)
  SecureRandom().nextBytes(bytes)
  val sb = StringBuilder()
  for (i in 0 until CODE_LENGTH) {
    // Each random byte, 0 to 255, is reduced modulo the 31-letter alphabet; for example, 0xFF
    // gives 255 % 31 = 7, which is the letter H.
    sb.append(CODE_ALPHABET[(bytes[i].toInt() and 0xff) % CODE_ALPHABET.length])
  }
  return sb.toString()
}

class SignalingClient(
  private val client: OkHttpClient = defaultClient,
) {
  var onPeerJoin: ((peerId: String) -> Unit)? = null
  var onPeerLeave: ((peerId: String) -> Unit)? = null
  var onRelay: ((peerId: String) -> Unit)? = null
  var onData: ((peerId: String, payload: String) -> Unit)? = null
  var onSignal: ((JSONObject) -> Unit)? = null
  var onClosed: ((reason: String?) -> Unit)? = null
  var onError: ((Throwable) -> Unit)? = null

  private var ws: WebSocket? = null

  /**
   * Set when the socket opens and cleared by close, so a close started locally is not reported
   * through onClosed.
   */
  @Volatile private var connected = false

  suspend fun connect(
    code: String,
    role: String,
  ): SignalingConnected =
    suspendCoroutine { cont ->
      val url = "$SIGNAL_WORKER_URL?code=$code&role=$role"
      // Makes sure the continuation is resumed once: only the first of open, close or failure
      // settles connect.
      var settled = false
      val listener =
        object : WebSocketListener() {
          override fun onOpen(webSocket: WebSocket, response: Response) {
            connected = true
            if (!settled) { settled = true; cont.resume(SignalingConnected) }
          }

          override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames that are not JSON are dropped, and unknown t values fall through the when.
            val json = try { JSONObject(text) } catch (_: Exception) { return }
            when (json.optString("t")) {
              "join" -> onPeerJoin?.invoke(json.getString("peerId"))
              "leave" -> onPeerLeave?.invoke(json.getString("peerId"))
              "relay" -> onRelay?.invoke(json.getString("peerId"))
              "offer", "answer", "ice" -> onSignal?.invoke(json)
              "data" -> onData?.invoke(json.getString("peerId"), json.optString("d"))
              // A closed room is reported as a `closed` control frame, optionally
              // carrying a reason.
              "closed" -> {
                // The reason is null when the frame carries none.
                onClosed?.invoke(
                  if (json.has("reason")) json.optString("reason") else null,
                )
              }
            }
          }

          // The server's close is answered, so that onClosed below follows it.
          override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

          override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            val wasConnected = connected
            connected = false
            // A socket that closes before it ever opened fails connect with SIGNAL_CONNECT_FAILED.
            if (!settled) { settled = true; cont.resumeWithException(Exception("SIGNAL_CONNECT_FAILED")) }
            else if (wasConnected) onClosed?.invoke("socket-closed")
          }

          override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "signaling failure", t)
            if (!settled) {
              // The connect itself failed: fail the suspended connect().
              settled = true
              cont.resumeWithException(t)
            } else {
              // Failure after connecting goes to the error callback.
              onError?.invoke(t)
            }
          }
        }
      // Stored as soon as the socket is created, before the handshake completes, so close can
      // reach it even while connect is still suspended.
      ws = client.newWebSocket(Request.Builder().url(url).build(), listener)
    }

  fun send(msg: JSONObject) {
    // Does nothing when there is no socket, as before connect or after close.
    ws?.send(msg.toString())
  }

  fun close() {
    connected = false
    ws?.close(1000, null)
    ws = null
  }

  companion object {
    private val defaultClient: OkHttpClient =
      OkHttpClient
        .Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
  }
}
