package app.solsavio.mobile.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.solsavio.mobile.net.RoomClient
import app.solsavio.mobile.net.RoomRules
import app.solsavio.mobile.net.RoomServer
import app.solsavio.mobile.net.RtcGuestTransport
import app.solsavio.mobile.net.RtcHostTransport
import app.solsavio.mobile.sync.IdentityClock
import app.solsavio.mobile.sync.SyncAction
import app.solsavio.mobile.sync.SyncEngine
import app.solsavio.mobile.sync.SyncTuning
import app.solsavio.mobile.sync.UpstreamTransport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder

/**
 * Only http or https, in any letter case, passes. Null fails.
 */
internal fun isSafeMediaLink(link: String?): Boolean =
    link != null && (link.startsWith("http://", ignoreCase = true) ||
        link.startsWith("https://", ignoreCase = true))

/** Human-readable label for a direct-media link (its filename, else its host). */
internal fun mediaNameFromLink(link: String): String {
    return try {
        val uri = Uri.parse(link)
        // Filename, else host, else the first 60 characters. A malformed percent escape also falls
        // back to those 60.
        uri.pathSegments.lastOrNull()?.let { URLDecoder.decode(it, "UTF-8") }
            ?: (uri.host ?: link.take(60))
    } catch (e: Exception) {
        link.take(60)
    }
}

/**
 * Owns the social/host layer: when hosting, the phone runs the in-app [RoomServer]; otherwise it
 * connects as a [RoomClient] guest. Surfaces everything the UI renders as a [StateFlow], and exposes
 * the [SyncEngine] for the player screen.
 */
class RoomViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow<JoinState>(JoinState.Idle)
    val state: StateFlow<JoinState> = _state.asStateFlow()

    private var server: RoomServer? = null
    private var hostTransport: RtcHostTransport? = null
    private var transport: RtcGuestTransport? = null
    private var roomClient: RoomClient? = null
    private var blastSeq = 0L

    var syncEngine: SyncEngine? = null
        private set

    private val isHosting get() = server != null

    // ---- Guest join (via WebRTC) ---------------------------------------------------------------

    fun join(code: String, name: String, password: String) {
        // Only a join already in progress is rejected. A join from any other state, including
        // InRoom, starts a new attempt.
        if (_state.value is JoinState.Connecting) return
        _state.value = JoinState.Connecting
        viewModelScope.launch {
            try {
                val t = RtcGuestTransport(getApplication())
                transport = t
                t.connect(code.trim().uppercase())                         // negotiate the p2p data channel
                val client = RoomClient()
                roomClient = client

                // Send the engine's control requests upstream through the client.
                val engine = SyncEngine(object : UpstreamTransport {
                    override fun requestPause(timeSec: Double) = client.requestPause(timeSec)
                    override fun requestPlay(timeSec: Double) = client.requestPlay(timeSec)
                    override fun requestSeek(timeSec: Double) = client.requestSeek(timeSec)
                }, client.clock)
                engine.enabled = true
                syncEngine = engine

                // Wire reactive channels → state.
                client.onControl = { msg -> syncEngine?.onControl(msg) }
                client.onRoster = { users -> updateRoster(users, client.selfId) }
                client.onChat = { msg -> appendChat(msg) }
                client.onReaction = { msg -> applyReaction(msg) }
                client.onBlast = { msg -> appendBlast(msg) }
                client.onTuning = { msg ->
                    val tuning = SyncTuning.fromJson(msg)
                    syncEngine?.tuning = tuning
                    _state.update { if (it is JoinState.InRoom) it.copy(tuning = tuning) else it }
                }
                client.onMedia = { m, rulesJson ->
                    _state.update {
                        // Media updates that arrive before the welcome has produced InRoom are
                        // discarded.
                        if (it !is JoinState.InRoom) it else {
                            var room: JoinState.InRoom = it
                            // A null rulesJson leaves the current rules untouched. Likewise a null
                            // m leaves both media fields untouched.
                            if (rulesJson != null) room = room.copy(rules = RoomRules.fromJson(rulesJson))
                            if (m != null) {
                                // optString yields "" for a missing key, and ifEmpty turns that
                                // into null. A link failing isSafeMediaLink also becomes null,
                                // which clears any earlier link rather than keeping it.
                                val link = m.optString("link").ifEmpty { null }
                                room = room.copy(
                                    mediaLink = link?.takeIf { l -> isSafeMediaLink(l) },
                                    mediaName = m.optString("name").ifEmpty { null },
                                )
                            }
                            room
                        }
                    }
                }
                // A clean close leaves state alone; only an unclean one surfaces as Failed.
                client.onClosed = { clean, reason ->
                    if (!clean) _state.value = JoinState.Failed(reason ?: "connection_lost")
                }
                client.onReconnecting = {
                    _state.update { s -> if (s is JoinState.InRoom) s.copy(reconnecting = true) else s }
                }
                client.onReconnected = { welcome -> applyWelcome(welcome, reconnected = true) }

                // On a drop RoomClient calls us to negotiate a FRESH WebRTC data channel, swaps the guest
                // transport, and returns the new peer's welcome to re-handshake.
                client.reconnector = {
                    val fresh = RtcGuestTransport(getApplication())
                    fresh.connect(code.trim().uppercase())
                    val welcome = client.connect(fresh, name, password)
                    transport?.close()
                    transport = fresh
                    welcome
                }

                // All callbacks are wired before connecting, and the first welcome puts us in the
                // room as it arrives, so messages sent right after the handshake have a room.
                client.onWelcome = { w -> if (_state.value !is JoinState.InRoom) applyWelcome(w, reconnected = false) }
                client.connect(t, name, password)
            } catch (e: Exception) {
                _state.value = JoinState.Failed(e.message ?: "join_failed")
                transport?.close(); transport = null
            }
        }
    }

    /**
     * Apply a (re)join welcome. Always refreshes room facts + tuning; only resets the chat / reactions /
     * blast feed on a FIRST join so a tiny transport blip doesn't wipe an active place users are chatting in.
     */
    private fun applyWelcome(welcome: JSONObject, reconnected: Boolean) {
        val media = welcome.optJSONObject("media")
        val tuning = SyncTuning.fromJson(welcome.optJSONObject("tuning"))
        syncEngine?.tuning = tuning
        val roomName = welcome.optString("roomName"); val hostName = welcome.optString("hostName")
        val rules = RoomRules.fromJson(welcome.optJSONObject("rules"))
        // The link is kept only if it is non-empty and passes isSafeMediaLink; otherwise mediaLink
        // is null.
        val link = media?.optString("link")?.takeIf { it.isNotEmpty() && isSafeMediaLink(it) }
        val mediaName = media?.optString("name")?.takeIf { it.isNotEmpty() }
        // If the state is no longer InRoom, for example Failed, a reconnect welcome builds a fresh
        // InRoom like a first join, with empty chat and roster.
        _state.update { s ->
            if (reconnected && s is JoinState.InRoom) s.copy(
                roomName = roomName, hostName = hostName, rules = rules, tuning = tuning,
                mediaLink = link, mediaName = mediaName, reconnecting = false,
            ) else JoinState.InRoom(roomName, hostName, rules = rules, tuning = tuning, mediaLink = link, mediaName = mediaName)
        }
    }

    // ---- Host (start the in-app server, over WebRTC) -------------------------------------------

    fun host(roomName: String, name: String, password: String,
             rules: RoomRules = RoomRules()) {
        if (roomName.isBlank() || _state.value is JoinState.Opening) return
        _state.value = JoinState.Opening
        viewModelScope.launch {
            try {
                // Open a WebRTC host; the returned invite code is what guests join with.
                val ht = RtcHostTransport(getApplication())
                hostTransport = ht
                val srv = RoomServer()
                server = srv

                // Hand every incoming peer connection straight to the server as a client.
                ht.onPeerSocket = { sock, address -> srv.acceptSocket(sock, address) }

                // The self-client is the server: mirror its authoritative roster + feed into state.
                srv.onRoster = { users -> updateRoster(users, "host") }
                srv.onChat = { msg -> appendChat(msg) }
                srv.onReaction = { msg -> applyReaction(msg) }
                srv.onBlast = { msg -> appendBlast(msg) }
                // Without this the host's player would not apply the play, pause and seek it
                // requested through the server.
                srv.onControl = { msg -> syncEngine?.onControl(msg) }   // host also follows its own broadcasts

                // Drive shared control locally through the server, as the host.
                val engine = SyncEngine(object : UpstreamTransport {
                    override fun requestPause(timeSec: Double) = srv.requestPause("host", timeSec)
                    override fun requestPlay(timeSec: Double) = srv.requestPlay("host", timeSec)
                    override fun requestSeek(timeSec: Double) = srv.requestSeek("host", timeSec)
                }, IdentityClock)
                engine.enabled = true
                syncEngine = engine

                // A transport that stops by itself (its relay gone for good) ends the hosting. The
                // host's own leave clears the server first, so it stays Idle.
                ht.onClosed = { if (server === srv) { _state.value = JoinState.Failed("connection_lost"); closeHost() } }

                // The transport is started before the server goes online, so a start failure skips
                // startOnline and is cleaned up by closeHost.
                val inviteCode = ht.start()                              // returns the invite code
                // The host is in the room before it opens, so the opening line lands in its chat.
                // A blank password is stored as null.
                _state.value = JoinState.InRoom(roomName, name, inviteCode, password.ifBlank { null }, true, rules)
                srv.startOnline(roomName, name, password, rules = rules)   // online room (name + password + rules)
            } catch (e: Exception) {
                _state.value = JoinState.Failed(e.message ?: "host_failed"); closeHost()
            }
        }
    }

    private fun closeHost() {
        server?.stop(); server = null
        hostTransport?.stop(); hostTransport = null
    }

    fun leaveRoom() {
        // A host tears down the server and transport. A guest disconnects the client before
        // closing the data channel.
        if (isHosting) { closeHost() } else { roomClient?.disconnect(); transport?.close(); transport = null; roomClient = null }
        syncEngine = null
        _state.value = JoinState.Idle
    }

    // ---- Roster / chat / reactions -------------------------------------------------------------

    private fun updateRoster(users: JSONArray, selfId: String?) {
        val list = ArrayList<RosterEntry>()
        for (i in 0 until users.length()) {
            // Entries that are not JSON objects are skipped. A missing "paused" counts as paused.
            val u = users.optJSONObject(i) ?: continue
            list.add(RosterEntry(
                id = u.optString("id"), name = u.optString("name"), isHost = u.optBoolean("isHost"),
                ready = u.optBoolean("ready"), rtt = u.optDouble("rtt", 0.0),
                running = u.optBoolean("running"), paused = u.optBoolean("paused", true),
                fileName = u.optString("fileName"), duration = u.optDouble("duration", 0.0),
                time = u.optDouble("time", 0.0), drift = u.optDouble("drift", 0.0),
                loaded = u.optBoolean("loaded"), stalled = u.optBoolean("stalled"),
                waiting = u.optString("waiting"),
            ))
        }
        _state.update { s ->
            if (s !is JoinState.InRoom) s
            else s.copy(roster = list, selfReady = list.firstOrNull { it.id == selfId }?.ready ?: s.selfReady)
        }
    }

    private fun parseReply(o: JSONObject?): ReplyRef? = o?.let {
        ReplyRef(it.optString("from"), it.optString("text"), it.optString("kind", "user"),
            if (it.isNull("code")) null else it.optString("code"), it.optJSONObject("params"), it.optDouble("at"))
    }
    private fun parseReactions(o: JSONObject?): Map<String, List<String>> {
        if (o == null) return emptyMap()
        // LinkedHashMap keeps emoji keys in the order the JSON object iterates them.
        val out = LinkedHashMap<String, List<String>>()
        val keys = o.keys()
        while (keys.hasNext()) {
            val emoji = keys.next()
            // Keys whose value is not an array are skipped.
            val arr = o.optJSONArray(emoji) ?: continue
            out[emoji] = (0 until arr.length()).map { i -> arr.optString(i) }
        }
        return out
    }

    private fun appendChat(msg: JSONObject) {
        _state.update { s ->
            if (s !is JoinState.InRoom) s
            else {
                val line = ChatLine(
                    from = msg.optString("from"), text = msg.optString("text"), at = msg.optDouble("at"),
                    kind = msg.optString("kind", "user"),
                    code = if (msg.isNull("code")) null else msg.optString("code").ifEmpty { null },
                    params = msg.optJSONObject("params"),
                    reply = parseReply(msg.optJSONObject("reply")),
                    reactions = parseReactions(msg.optJSONObject("reactions")),
                )
                // Keep the last 200 lines.
                s.copy(chat = (s.chat + line).takeLast(200))
            }
        }
    }

    private fun applyReaction(msg: JSONObject) {
        // A line is identified by (at, from). A missing "at" gives NaN, which never equals any
        // value, so no line is updated.
        val at = msg.optDouble("at"); val from = msg.optString("from")
        val reactions = parseReactions(msg.optJSONObject("reactions"))
        _state.update { s ->
            if (s !is JoinState.InRoom) s
            else s.copy(chat = s.chat.map { c -> if (c.at == at && c.from == from) c.copy(reactions = reactions) else c })
        }
    }

    private fun appendBlast(msg: JSONObject) {
        // blastSeq gives each blast a distinct increasing id so clearBlast removes exactly one
        // entry. At most 12 blasts are kept.
        val b = BlastEvent(++blastSeq, msg.optString("emoji"), msg.optString("from"))
        _state.update { s ->
            if (s !is JoinState.InRoom) s else s.copy(blasts = (s.blasts + b).takeLast(12))
        }
    }
    fun clearBlast(id: Long) {
        _state.update { s -> if (s !is JoinState.InRoom) s else s.copy(blasts = s.blasts.filterNot { it.id == id }) }
    }

    // ---- Actions -------------------------------------------------------------------------------

    fun sendChat(text: String, replyTo: ChatLine? = null) {
        if (text.isBlank()) return
        // Send just a stable identity (at + from) of the quoted line.
        val replyRef = replyTo?.let { JSONObject().put("at", it.at).put("from", it.from) }
        // When hosting, chat goes through the server as "host"; otherwise it goes through the
        // guest client.
        server?.sendChat("host", text, replyRef) ?: roomClient?.sendChat(text, replyRef)
    }
    fun react(line: ChatLine, emoji: String) {
        val ref = JSONObject().put("at", line.at).put("from", line.from)
        server?.react("host", ref, emoji) ?: roomClient?.sendReaction(ref, emoji)
    }
    fun blast(emoji: String) { server?.blast("host", emoji) ?: roomClient?.sendBlast(emoji) }
    fun toggleReady() {
        // The toggle is based on local state. Outside a room it sends ready = true.
        val cur = (_state.value as? JoinState.InRoom)?.selfReady ?: false
        server?.setReady("host", !cur) ?: roomClient?.setReady(!cur)
    }
    /**
     * Guests have no server, so this is a no-op for them.
     */
    fun kick(id: String, ban: Boolean = false) { server?.kick(id, ban) }
    /** Host-only: set the room rules. */
    fun updateRules(next: RoomRules) {
        // This is a no-op unless hosting. State is updated locally because the host has no welcome
        // or onMedia path.
        server?.let { it.rules = next; _state.update { s -> if (s is JoinState.InRoom) s.copy(rules = next) else s } }
    }
    /** Host-only: set the sync/thresholds tuning on the server and the local engine. */
    fun updateTuning(next: SyncTuning) {
        server?.let {
            it.tuning = next
            syncEngine?.tuning = next
            _state.update { s -> if (s is JoinState.InRoom) s.copy(tuning = next) else s }
        }
    }

    /**
     * Host-only: share an http(s) media link with the room. The link rides in the `link` field of the
     * media snapshot set on the server.
     */
    fun setMediaLink(link: String) {
        val s = server ?: return                          // only the host shares
        val url = link.trim()
        // The scheme check ignores case. Any other scheme is silently ignored.
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) return
        val name = mediaNameFromLink(url)
        // A link has no known file size or duration, so both are sent as 0.
        s.media = JSONObject()
            .put("name", name).put("size", 0).put("duration", 0)
            .put("link", url)
        _state.update { st -> if (st is JoinState.InRoom) st.copy(mediaLink = url, mediaName = name) else st }
    }

    /** Report local player state upstream and return the catch-up action to apply. */
    fun reportAndCorrect(
        timeSec: Double, durationSec: Double, isPaused: Boolean, isBuffering: Boolean, fileName: String,
    ): SyncAction? {
        // "running" is always true here, because reports only come from an active player.
        val report = JSONObject().put("time", timeSec).put("duration", durationSec)
            .put("paused", isPaused).put("running", true).put("stalled", isBuffering)
            .put("fileName", fileName)
            .put("nonce", syncEngine?.lastSeekNonce ?: -1)   // acknowledge the last seek
        server?.reportLocal(report) ?: roomClient?.reportState(report)
        // The host runs sync too, so it corrects its own drift and follows the shared state.
        return syncEngine?.onLocalState(timeSec, isPaused, isBuffering)
    }

    /**
     * Both guest and host resources are released, whichever role was active.
     */
    override fun onCleared() { roomClient?.disconnect(); transport?.close(); closeHost() }
}
