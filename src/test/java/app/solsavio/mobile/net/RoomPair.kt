package app.solsavio.mobile.net

import java.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadows.ShadowSystemClock

/** One end of an in-memory socket pair: a frame sent on one end reaches the other at once. */
class MemSocket : RoomSocket {
    lateinit var other: MemSocket
    override var isOpen = true
    override var onMessage: ((String) -> Unit)? = null
    override var onOpen: (() -> Unit)? = null
    override var onClose: (() -> Unit)? = null
    override var onError: ((String) -> Unit)? = null
    override fun send(text: String) { if (isOpen) other.onMessage?.invoke(text) }
    override fun close() {
        if (!isOpen) return
        isOpen = false; other.isOpen = false
        onClose?.invoke(); other.onClose?.invoke()
    }
}

/** The server's end, handed to [RoomServer.acceptSocket] like the host transport does; returns the guest's end. */
fun RoomServer.link(address: String, onMessage: ((String) -> Unit)? = null): MemSocket {
    val s = MemSocket(); val c = MemSocket(); s.other = c; c.other = s
    c.onMessage = onMessage
    acceptSocket(s, address)
    return c
}

/** A room opened as the host does, on a device up for a minute (throttles start from time 0); its
 *  250 ms real-time tick is stopped so a test drives [tick]. */
fun openRoom(password: String = "", rules: RoomRules = RoomRules()) = RoomServer().apply {
    advance(60_000)
    startOnline("Movie", "Alice", password, rules = rules)
    (RoomServer::class.java.getDeclaredField("tickJob").apply { isAccessible = true }.get(this) as Job).cancel()
}

fun RoomServer.tick(n: Int = 1) = repeat(n) {
    RoomServer::class.java.getDeclaredMethod("tick").apply { isAccessible = true }.invoke(this)
}

fun advance(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

fun names(users: JSONArray) = (0 until users.length()).map { users.getJSONObject(it).getString("name") }

/** A guest joined as the app joins one: a RoomClient whose reconnector re-links to the same room. */
class Guest(val room: RoomServer, val name: String, val address: String = "webrtc:$name") {
    val client = RoomClient()
    val controls = ArrayList<JSONObject>()
    val chat = ArrayList<JSONObject>()
    val reactions = ArrayList<JSONObject>()
    val blasts = ArrayList<JSONObject>()
    val rules = ArrayList<JSONObject>()
    val tunings = ArrayList<JSONObject>()
    var roster = JSONArray()
    var closed: Pair<Boolean, String?>? = null
    var password = ""
    lateinit var end: MemSocket

    init {
        client.onControl = { controls += it }
        client.onChat = { chat += it }
        client.onReaction = { reactions += it }
        client.onBlast = { blasts += it }
        client.onMedia = { _, r -> r?.let { rules += it } }
        client.onTuning = { tunings += it }
        client.onRoster = { roster = it }
        client.onClosed = { local, reason -> closed = local to reason }
        client.reconnector = { client.connect(room.link(address).also { end = it }, name, password) }
    }

    fun join(password: String = ""): Result<JSONObject> {
        this.password = password
        end = room.link(address)
        return runBlocking { runCatching { client.connect(end, name, password) } }
    }

    val control get() = controls.last()

    /** A playback report as the app's player sends it. */
    fun report(time: Double, paused: Boolean = false, stalled: Boolean = false, nonce: Int = 0) =
        client.reportState(state(time, paused, stalled, nonce))
}

fun state(time: Double, paused: Boolean = false, stalled: Boolean = false, nonce: Int = 0): JSONObject =
    JSONObject().put("time", time).put("duration", 100.0).put("paused", paused).put("running", true)
        .put("stalled", stalled).put("fileName", "a.mp4").put("nonce", nonce)
