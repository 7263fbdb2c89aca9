/*
 * Keeps one room connection at a time. connect suspends until the server answers with welcome or
 * denied, or the socket fails or closes first. After that, handleMessage turns each JSON frame
 * into a callback and updates the shared state in info, selfId and rtt. Outbound helpers go
 * through send, which does nothing unless the socket is open. An unplanned close runs
 * tryReconnect, which uses the caller-supplied reconnector, so reconnector must be set before the
 * drop happens.
 */
package app.solsavio.mobile.net

import app.solsavio.mobile.protocol.PROTOCOL_VERSION
import app.solsavio.mobile.protocol.nowMs
import app.solsavio.mobile.sync.ClockSync
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Client side of a room connection. Holds one socket (via [RoomSocket]),
 * performs the hello/welcome handshake, answers protocol pings, and turns the
 * raw control / playlist / tuning messages into high-level callbacks.
 *
 * An abrupt socket drop triggers up to three full re-handshake attempts.
 */
class RoomClient {

    /**
     * Runs on the main dispatcher. The SupervisorJob keeps one failed launch from cancelling the
     * reconnect loop or later socket closes.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var sock: RoomSocket? = null
    val clock = ClockSync()

    /**
     * Starts as the welcome frame, then playlist and tuning frames add to it in place, so it
     * always holds the latest room snapshot.
     */
    var info: JSONObject? = null; private set
    var selfId: String? = null; private set
    /**
     * Taken from this client's own entry in the last roster and attached to every control frame.
     */
    private var rtt = 0.0
    private var closedByUs = false
    private var closeReason: String? = null
    private var reconnecting = false

    /**
     * Must run a fresh handshake and return its welcome, or throw. tryReconnect treats a throw as
     * one failed attempt.
     */
    var reconnector: (suspend () -> JSONObject)? = null

    // Callbacks.
    var onControl: ((JSONObject) -> Unit)? = null
    var onMedia: ((JSONObject?, JSONObject?) -> Unit)? = null
    var onRoster: ((JSONArray) -> Unit)? = null
    var onChat: ((JSONObject) -> Unit)? = null
    var onTuning: ((JSONObject) -> Unit)? = null
    var onReaction: ((JSONObject) -> Unit)? = null
    var onBlast: ((JSONObject) -> Unit)? = null
    var onClosed: ((local: Boolean, reason: String?) -> Unit)? = null
    var onReconnecting: (() -> Unit)? = null
    var onReconnected: ((JSONObject) -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onWelcome: ((JSONObject) -> Unit)? = null

    val connected: Boolean get() = sock?.isOpen == true

    // ── connect / handshake ─────────────────────────────────────────────────
    suspend fun connect(socket: RoomSocket, name: String, password: String = ""): JSONObject =
        suspendCancellableCoroutine { cont ->
            disconnect()
            closedByUs = false
            closeReason = null
            sock = socket
            // Makes sure the continuation is finished at most once, whichever of welcome, denied,
            // error or close comes first.
            var settled = false

            fun failConnect(reason: String) {
                if (settled) return
                settled = true
                if (cont.isActive) cont.resumeWithException(Exception(reason))
            }

            socket.onMessage = { raw ->
                val msg = try { JSONObject(raw) } catch (_: Exception) { null }
                if (msg != null) handleMessage(msg, cont) { settled = true }
            }
            socket.onError = { msg ->
                onError?.invoke(msg)
                failConnect(msg)
            }
            // After the handshake has settled, failConnect does nothing here. Only the reconnect
            // or onClosed choice matters from then on.
            socket.onClose = {
                sock = null
                failConnect("CLOSED")
                val host = closeReason == "host_left" || closeReason == "kicked" ||
                    closeReason == "banned"
                if (!closedByUs && !host && reconnector != null && selfId != null) {
                    scope.launch { tryReconnect() }
                } else {
                    onClosed?.invoke(closedByUs, closeReason)
                }
            }

            val hello = JSONObject()
                .put("t", "hello").put("version", PROTOCOL_VERSION)
                .put("name", name).put("password", password)
            // Sent directly on the socket rather than through send, because send drops frames
            // while the socket is not open yet.
            if (socket.isOpen) socket.send(hello.toString())
            else socket.onOpen = { socket.send(hello.toString()) }
        }

    private fun handleMessage(msg: JSONObject, cont: CancellableContinuation<JSONObject>, markSettled: () -> Unit) {
        when (msg.optString("t")) {
            "welcome" -> {
                selfId = msg.optString("id")
                info = msg
                markSettled()
                if (cont.isActive) cont.resume(msg)
                onWelcome?.invoke(msg)
            }
            "denied" -> {
                markSettled()
                if (cont.isActive) cont.resumeWithException(Exception(msg.optString("reason", "denied")))
                sock?.close()
            }
            "playlist" -> {
                val media = msg.optJSONObject("media")
                val rules = msg.optJSONObject("rules")
                // Only the fields that are present replace old values. A playlist frame without
                // rules keeps the earlier rules.
                info?.let { i -> media?.let { i.put("media", it) }; rules?.let { i.put("rules", it) } }
                onMedia?.invoke(media, rules)
            }
            "control" -> {
                // Stamp arrival time + last RTT estimate.
                val c = JSONObject(msg.toString()).put("recvAt", nowMs()).put("rtt", rtt)
                onControl?.invoke(c)
            }
            "roster" -> {
                val users = msg.optJSONArray("users") ?: JSONArray()
                for (i in 0 until users.length()) {
                    val u = users.optJSONObject(i)
                    // If selfId is still null, or no entry matches, rtt keeps its last value.
                    if (u != null && u.optString("id") == selfId) rtt = u.optDouble("rtt", 0.0)
                }
                onRoster?.invoke(users)
            }
            "ping" -> {
                // Echoes the server's value straight back. The clock sample below uses the same
                // echo and the server-reported rtt.
                send(JSONObject().put("t", "pong").put("echo", msg.optDouble("echo")))
                clock.sample(msg.optDouble("echo"), msg.optDouble("rtt"))
            }
            "tuning" -> {
                val tuning = msg.optJSONObject("tuning")
                tuning?.let { info?.put("tuning", it) }
                tuning?.let { onTuning?.invoke(it) }
            }
            "chat:msg" -> onChat?.invoke(msg)
            "reaction" -> onReaction?.invoke(msg)
            "blast:msg" -> onBlast?.invoke(msg)
            // The client ends its side too (after this frame is handled): a host that drops a
            // WebRTC link only moves the guest to the relay.
            "room:closed" -> { closeReason = msg.optString("reason", "host_left"); sock?.let { s -> scope.launch { s.close() } } }
        }
    }

    private fun send(obj: JSONObject) {
        // Frames sent while disconnected or reconnecting are silently lost, not queued.
        if (!connected) return
        sock?.send(obj.toString())
    }

    // ── outbound ────────────────────────────────────────────────────────────
    fun reportState(state: JSONObject) = send(JSONObject().put("t", "state").put("state", state))
    fun requestPlay(time: Double) = send(JSONObject().put("t", "req:play").put("time", time))
    fun requestPause(time: Double) = send(JSONObject().put("t", "req:pause").put("time", time))
    fun requestSeek(time: Double) = send(JSONObject().put("t", "req:seek").put("time", time))
    fun setReady(value: Boolean) = send(JSONObject().put("t", "ready").put("value", value))
    fun setName(name: String) = send(JSONObject().put("t", "rename").put("name", name))
    fun sendChat(text: String, replyTo: JSONObject? = null) {
        send(JSONObject().put("t", "chat").put("text", text)
            .apply { if (replyTo != null) put("replyTo", replyTo) })
    }
    fun sendReaction(target: JSONObject, emoji: String) =
        send(JSONObject().put("t", "react").put("target", target).put("emoji", emoji))
    fun sendBlast(emoji: String) = send(JSONObject().put("t", "blast").put("emoji", emoji))

    fun disconnect() {
        // Set before close so that any close callback this triggers reports a local close and does
        // not reconnect.
        closedByUs = true
        sock?.close()
        sock = null
        // Clearing selfId also turns off the reconnect branch in onClose until a new welcome
        // arrives.
        selfId = null
        info = null
        clock.reset()
    }

    // ── reconnect ───────────────────────────────────────────────────────────
    private suspend fun tryReconnect() {
        // Stops a second drop from starting a parallel loop while one is already waiting or
        // retrying.
        if (reconnecting) return
        reconnecting = true
        onReconnecting?.invoke()
        // Attempts run about 400, 1600 and 3800 ms after the drop, since each delay adds to the
        // ones before it.
        for (delayMs in RECONNECT_DELAYS_MS) {
            delay(delayMs)
            // A disconnect or a cleared reconnector during the wait ends the loop quietly, without
            // calling onClosed.
            if (closedByUs || reconnector == null) {
                reconnecting = false
                return
            }
            try {
                val w = reconnector!!()
                reconnecting = false
                onReconnected?.invoke(w)
                return
            } catch (_: Exception) { /* try next */ }
        }
        reconnecting = false
        // Reported as a remote close with the last known reason, which may be null.
        onClosed?.invoke(false, closeReason)
    }

    companion object { private val RECONNECT_DELAYS_MS = longArrayOf(400, 1200, 2200) }
}
