/*
 * Runs a watch-party room on the host device. It keeps one shared playback clock, a roster of
 * peers with their latest player reports, and a chat log of at most 300 entries, and it pushes
 * each change to connected guests as JSON frames. Guests come in through acceptSocket and must
 * send a hello with the matching protocol version and password within eight seconds. After that,
 * handleMessage routes their frames to the same request methods the host calls directly.
 * startOnline starts a tick loop that runs the ready/buffering gate, pulls the clock back toward
 * the slowest viewer, closes silent sockets, and sends control frames and pings; stop ends the
 * loop and clears peers and chat.
 */
package app.solsavio.mobile.net

import app.solsavio.mobile.protocol.PROTOCOL_VERSION
import app.solsavio.mobile.protocol.STATE_INTERVAL_MS
import app.solsavio.mobile.protocol.isEmoji
import app.solsavio.mobile.protocol.nowMs
import app.solsavio.mobile.sync.SyncTuning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Authoritative room engine: holds the shared playback clock, the roster and
 * the chat log, and relays them to the peers over [RoomSocket].
 */
class RoomServer {

    // ---------------------------------------------------------------- peers

    private val peers = LinkedHashMap<String, Peer>()
    /**
     * True from startOnline until stop. While it is set, a second startOnline does nothing.
     */
    private var open = false
    /**
     * Created by startOnline and nulled by stop. While it is null, scope?.launch starts no
     * handshake watchdog.
     */
    private var scope: CoroutineScope? = null
    private var tickJob: Job? = null

    var roomName = ""
        private set
    var hostName = ""
        private set
    /**
     * An empty password turns off the password check in the hello handler.
     */
    private var password = ""
    var fileMode = "local"
        private set
    /** Assigning the rules or the tuning also sends them to every guest. The JVM names keep the
     *  setters apart from setRules and setTuning. */
    var rules = RoomRules()
        /**
         * When startOnline assigns this, the only peer is the socketless host, so the broadcast
         * reaches no guest.
         */
        @JvmName("assignRules") set(value) {
            field = value
            broadcast(JSONObject().put("t", "playlist").put("media", media).put("rules", rules.toJson()))
        }
    var tuning = SyncTuning()
        /**
         * Sends the new tuning as its own "tuning" frame, separate from the playlist frame.
         */
        @JvmName("assignTuning") set(value) {
            field = value
            broadcast(JSONObject().put("t", "tuning").put("tuning", tuningJson()))
        }

    /**
     * Playback position is stored as time at the instant at. effectiveTime extrapolates from these
     * while unpaused, and seekNonce counts seeks and media changes.
     */
    private var clock = RoomClock()
    /**
     * Starting media shape: empty name, zero size and duration, no subtitles, no selection.
     */
    private var mediaSnapshot: JSONObject = JSONObject()
        .put("name", "").put("size", 0).put("duration", 0).put("streamUrl", "")
        .put("subtitles", JSONArray()).put("subtitleSelection", JSONObject.NULL)
    /** Assigning media applies it as a patch through [setMedia], which tells the guests. */
    var media: JSONObject
        get() = mediaSnapshot
        /**
         * The getter returns the live snapshot object, so setSubtitle's in-place puts change the
         * stored media directly.
         */
        @JvmName("assignMedia") set(value) = setMedia(value)

    /**
     * Set when a play could not start yet or when the gate paused the room. runGate resumes the
     * room once the room has been clear for GATE_STRIKES ticks.
     */
    private var pendingAutoplay = false
    /**
     * Reason of the first blocker found by the last runGate. Empty when nothing blocks.
     */
    var waitReason = ""
        private set
    /**
     * Per-code time of the last throttled system message, read by systemThrottled.
     */
    private val lastSystemAt = HashMap<String, Long>()
    /** Last time follow-slowest adjusted the clock; the pull is scaled by the
     *  real time elapsed since then. */
    private var lastFollowAt = nowMs()
    /**
     * Trimmed to 300 entries by pushChat. The welcome frame carries only the last 50.
     */
    private val chatLog = ArrayList<JSONObject>()

    /**
     * Local listeners let the host's own UI see what guests receive, because the host has no
     * socket.
     */
    var onChat: ((JSONObject) -> Unit)? = null
    var onBlast: ((JSONObject) -> Unit)? = null
    var onReaction: ((JSONObject) -> Unit)? = null
    /**
     * Invoked for every immediate control frame and once per tick.
     */
    var onControl: ((JSONObject) -> Unit)? = null
    var onRoster: ((JSONArray) -> Unit)? = null

    val isRunning get() = open

    // ---------------------------------------------------------------- open

    fun startOnline(
        roomName: String,
        hostName: String,
        password: String = "",
        fileMode: String = "local",
        rules: RoomRules = RoomRules(),
        tuning: SyncTuning = SyncTuning(),
    ) {
        if (open) return
        this.roomName = roomName
        this.hostName = hostName
        this.password = password
        this.fileMode = fileMode
        this.rules = rules
        this.tuning = tuning
        // The host peer has no socket or address, so broadcast skips it, it is never reported
        // "gone", and reapDeadPeers never closes it. canControl always lets the id "host" control
        // playback.
        peers["host"] = Peer("host", hostName, true, null, null)
        open = true
        // SupervisorJob keeps one failing child from cancelling the tick and the watchdogs. The
        // tick runs on the main thread, where the room's calls and its peers' frames arrive.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        scope = s
        // The delay comes first, so the first tick runs one STATE_INTERVAL_MS after opening.
        tickJob = s.launch {
            while (isActive) {
                delay(STATE_INTERVAL_MS)
                tick()
            }
        }
        // Logged to the chat, and the host sees it through onChat.
        system("roomOpenOnline", JSONObject().put("room", roomName))
    }

    /** Admit a new connection unless its address is banned. */
    fun acceptSocket(sock: RoomSocket, address: String) {
        // The ban list is keyed by the address given here. The denial frame is sent best effort
        // and the socket is then closed.
        if (banned.containsKey(address)) {
            runCatching { sock.send(JSONObject().put("t", "denied").put("reason", "banned").toString()) }
            sock.close()
            return
        }
        bindSocket(sock, address)
    }

    private fun bindSocket(sock: RoomSocket, address: String) {
        // Six SecureRandom bytes give a 12-character lowercase hex id.
        val id = newId()

        // Sends a denial with the reason, then closes the socket. The close ends in onClose, which
        // cancels the watchdog.
        fun kill(reason: String) {
            runCatching { sock.send(JSONObject().put("t", "denied").put("reason", reason).toString()) }
            sock.close()
        }

        // The hello watchdog is on BEFORE onMessage is wired, so no frame
        // landing between here and the hello handler can race the timer.
        var joined = false
        // If the scope exists, the connection has eight seconds to complete a hello before it is
        // refused with "handshake-timeout".
        val handshakeJob = scope?.launch {
            delay(8_000)
            if (!joined) kill("handshake-timeout")
        }
        sock.onMessage = onMessage@{ raw ->
            val msg = runCatching { JSONObject(raw) }.getOrNull()
            if (msg != null) {
                val t = msg.optString("t")
                if (!joined) {
                    if (t == "hello") {
                        // A missing version reads as -1 and is therefore refused.
                        if (msg.optInt("version", -1) != PROTOCOL_VERSION) {
                            kill("version-mismatch")
                            return@onMessage
                        }
                        if (password.isNotEmpty()) {
                            // The backoff is one shared value for all connections, not per
                            // address. While it lasts, even the correct password is refused.
                            if (nowMs() < pwBlockedUntilMs) {
                                kill("bad-password")
                                return@onMessage
                            }
                            val given = msg.optString("password")
                            if (!safeEqual(given, password)) {
                                pwFailCount += 1
                                // The block doubles per consecutive failure: 1 failure gives 1000
                                // ms, 3 give 4000 ms, and from 6 failures 64 × 500 = 32000 ms is
                                // capped to 30000 ms.
                                pwBlockedUntilMs =
                                    nowMs() + min(30_000L, (1 shl pwFailCount.coerceAtMost(6)) * 500L)
                                kill("bad-password")
                                return@onMessage
                            }
                            // A correct password clears the failure count and the block.
                            pwFailCount = 0
                            pwBlockedUntilMs = 0
                        }
                    } else {
                        // Any frame before hello is ignored, and the watchdog keeps running.
                        return@onMessage
                    }
                    // The name is cut to 24 characters, then trimmed, and a blank name becomes
                    // "Guest". uniqueName then removes clashes.
                    val name = msg.optString("name", "Guest").take(24).trim().ifEmpty { "Guest" }
                    joined = true
                    handshakeJob?.cancel()
                    // The peer enters the roster only after a successful hello, so failed
                    // handshakes never appear in it.
                    val peer = Peer(id, uniqueName(name), false, sock, address)
                    peers[id] = peer
                    val welcome = JSONObject()
                        .put("t", "welcome").put("id", id).put("roomName", roomName)
                        .put("hostName", hostName).put("fileMode", fileMode)
                        .put("rules", rules.toJson()).put("tuning", tuningJson())
                        .put("media", media).put("chat", JSONArray(chatLog.takeLast(50)))
                    sock.send(welcome.toString())
                    system("joined", JSONObject().put("name", peer.name))
                    broadcastRoster()
                    // An immediate control frame lets the new guest snap to the current position.
                    broadcastControl(true)
                } else {
                    handleMessage(id, msg)
                }
            }
        }
        // Only a peer that had joined is found in peers, so sockets that never passed hello close
        // without a departure message or pause.
        sock.onClose = {
            handshakeJob?.cancel()
            val gone = peers.remove(id)
            if (gone != null) {
                // The room pauses before the "left" line and the roster update go out.
                pauseForDeparture()
                system("left", JSONObject().put("name", gone.name))
                broadcastRoster()
            }
        }
        // Any socket error becomes a close, which reaches onClose.
        sock.onError = { sock.close() }
    }

    private fun newId(): String {
        val bytes = ByteArray(6)
        random.nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Renames a peer, deduplicating the name like a join does. */
    fun setName(id: String, name: String) {
        // Unknown ids are ignored.
        val peer = peers[id] ?: return
        val clean = name.take(24).trim()
        // A blank name or an exactly identical name leaves everything unchanged.
        if (clean.isEmpty() || clean == peer.name) return
        // The peer's own current name is left out, so changing only its case, for example "bob" to
        // "Bob", is accepted as is.
        val taken = peers.values.filter { other -> other.id != id }
            .map { other -> other.name.lowercase() }.toSet()
        var n = clean
        var c = 2
        // Matching ignores case. If "Ann" and "Ann (2)" are taken, the peer becomes "Ann (3)".
        while (n.lowercase() in taken) {
            n = "$clean ($c)"
            c++
        }
        val old = peer.name
        peer.name = n
        system("renamed", JSONObject().put("name", old).put("to", n))
        broadcastRoster()
    }

    /**
     * Compares against every peer, host included, ignoring case. For example, "ann" with "Ann" and
     * "Ann (2)" present becomes "ann (3)".
     */
    private fun uniqueName(name: String): String {
        val taken = peers.values.map { it.name.lowercase() }.toSet()
        if (name.lowercase() !in taken) return name
        var c = 2
        while ("$name ($c)".lowercase() in taken) c++
        return "$name ($c)"
    }

    // ------------------------------------------------------------ messages

    private fun handleMessage(id: String, msg: JSONObject) {
        // Any frame from a known peer refreshes lastSeen, which keeps reapDeadPeers from closing
        // it.
        val peer = peers[id] ?: return
        peer.lastSeen = nowMs()
        when (msg.optString("t")) {
            "state" -> {
                // A report may be partial. merged folds it into the previous report.
                val s = msg.optJSONObject("state") ?: JSONObject()
                peer.report = peer.report.merged(s)
                peer.reportAt = nowMs()
            }
            "ready" -> {
                // A missing value reads as false.
                peer.ready = msg.optBoolean("value")
                broadcastRoster()
            }
            "chat" -> sendChat(id, msg.optString("text"), msg.optJSONObject("replyTo"))
            "react" -> react(id, msg.optJSONObject("target"), msg.optString("emoji"))
            "blast" -> blast(id, msg.optString("emoji"))
            "req:pause" -> requestPause(id, optTime(msg))
            "req:play" -> requestPlay(id, optTime(msg))
            "req:seek" -> requestSeek(id, optTime(msg))
            "rename" -> setName(id, msg.optString("name"))
            "pong" -> {
                // echo is the server time this peer was sent in the last ping, so the difference
                // is a round trip in milliseconds.
                val echo = msg.opt("echo")
                if (echo is Number) {
                    val sample = nowMs() - echo.toLong()
                    peer.rttRaw = sample.toDouble()
                    // Exponential smoothing with a weight of 0.3 for the new sample. For example,
                    // rtt 100 and sample 200 give 130. A zero rtt counts as no estimate and takes
                    // the sample as is.
                    peer.rtt = if (peer.rtt != 0.0) peer.rtt * 0.7 + sample * 0.3 else sample.toDouble()
                }
            }
        }
    }

    /**
     * Consecutive wrong passwords across all connections. It sets the backoff length.
     */
    private var pwFailCount = 0
    private var pwBlockedUntilMs = 0L
    /**
     * Maps each banned address to the peer name it had when banned.
     */
    private val banned = LinkedHashMap<String, String>()
    private val random = SecureRandom()

    /** Seconds, or null when the field is missing or not a finite number. */
    private fun optTime(msg: JSONObject): Double? {
        // Only JSON numbers are accepted, so a numeric string gives null.
        val v = msg.opt("time")
        if (v !is Number) return null
        val d = v.toDouble()
        return if (d.isInfinite() || d.isNaN()) null else d
    }

    /**
     * For example, clock.time 10.0 with at 4000 ms ago while playing gives 14.0. While paused it
     * stays at 10.0.
     */
    fun effectiveTime(): Double =
        if (clock.paused) clock.time else clock.time + (nowMs() - clock.at) / 1000.0

    // ----------------------------------------------------------- commands

    private fun canControl(id: String): Boolean = rules.everyoneControls || id == "host"

    /**
     * Each peer yields at most one reason, and the order of the when sets priority: notReady
     * first, then gone, buffering, seeking, or loading. With requireReady and pauseOnBuffer both
     * off, this list is always empty.
     */
    private fun blockers(): List<Blocker> {
        val now = nowMs()
        return buildList {
            for (p in peers.values) {
                when {
                    rules.requireReady && !p.ready -> add(Blocker(p.id, p.name, "notReady"))
                    rules.pauseOnBuffer -> when {
                        // A peer counts as loaded when its player runs with a positive duration.
                        // Anything else is "loading".
                        p.report.running && p.report.duration > 0 ->
                            // A remote peer silent for more than ~2.5 s blocks
                            // the room; its last report no longer stands in for it.
                            when {
                                p.sock != null && now - p.reportAt > REPORT_STALE_MS ->
                                    add(Blocker(p.id, p.name, "gone"))
                                // Stalled right now, OR a post-stall hold has not
                                // elapsed: blocked either way.
                                p.report.stalled || p.bufferHoldUntil > now ->
                                    add(Blocker(p.id, p.name, "buffering"))
                                // A jump only counts once the player reports it
                                // has landed on the seek target.
                                !hasLanded(p) -> add(Blocker(p.id, p.name, "seeking"))
                            }
                        else -> add(Blocker(p.id, p.name, "loading"))
                    }
                }
            }
        }
    }

    /** After a buffering pause, hold each buffering peer blocked for a delay
     *  that grows exponentially with its consecutive stalls. */
    private fun holdBuffering(blockers: List<Blocker>, now: Long) {
        // Only peers blocked for buffering get a hold.
        for (b in blockers) {
            if (b.reason != "buffering") continue
            val p = peers[b.id] ?: continue
            // A new stall restarts the clean-playback streak.
            p.bufferOkSince = 0
            // Strikes grow only when no hold is active, so repeated blocked ticks within one hold
            // count as one stall. The count is capped at 8.
            if (p.bufferHoldUntil <= now) {
                p.bufferStrikes = (p.bufferStrikes + 1).coerceAtMost(8)
            }
            // Strike 1 gives 3000 ms, strike 2 gives 6000 ms, and strike 3 or more gives 12000 ms,
            // capped by BUFFER_HOLD_MAX.
            val hold = min(
                BUFFER_HOLD_MAX,
                (BUFFER_HOLD_BASE * 2.0.pow((p.bufferStrikes - 1).toDouble())).toLong(),
            )
            // max keeps a longer hold that is already running.
            p.bufferHoldUntil = max(p.bufferHoldUntil, now + hold)
        }
    }

    /** Decay the strikes of anyone reporting genuine unstalled playback. */
    private fun trackBuffering(now: Long) {
        // Strike decay only runs while pauseOnBuffer is on.
        if (!rules.pauseOnBuffer) return
        for (p in peers.values) {
            when {
                p.report.stalled -> p.bufferOkSince = 0
                clock.paused || p.bufferHoldUntil > now -> { /* paused or held: the clean streak waits */ }
                // The first clean tick starts the streak.
                p.bufferOkSince == 0L -> p.bufferOkSince = now
                // After 45 s of clean playback the strikes reset to zero and the streak starts
                // again.
                now - p.bufferOkSince >= BUFFER_CLEAR_MS -> {
                    p.bufferStrikes = 0
                    p.bufferOkSince = now
                }
            }
        }
    }

    /**
     * While open the host peer exists, so this reduces to "no blockers".
     */
    private fun allReady(): Boolean = peers.isNotEmpty() && blockers().isEmpty()

    /** A jump only counts once the player's reported frame matches the current
     *  seek target. */
    private fun hasLanded(p: Peer): Boolean {
        // A report from before the latest seek or media change never counts.
        if (p.report.nonce != clock.seekNonce) return false
        // While paused, the reported frame must be within 0.5 s of the target. At 30.0, a report
        // of 30.4 has landed and 30.6 has not.
        return !clock.paused || abs(p.report.time - clock.time) <= LANDED_TOLERANCE
    }

    /** Where a peer is watching right now: its last report advanced by the
     *  report age on the server clock, plus half the round trip. */
    private fun peerPosition(p: Peer): Double {
        // For example, a report of 20.0 made 1500 ms ago with rtt 100 gives 20.0 + 1.5 + 0.05 =
        // 21.55.
        val base = p.report.time
        return if (clock.paused || p.report.paused) base
        else base + max(0L, nowMs() - p.reportAt) / 1000.0 + p.rtt / 2_000.0
    }

    fun requestPause(id: String, time: Double?) {
        if (!canControl(id)) return
        val p = peers[id]
        // Clearing pending autoplay keeps runGate from resuming over an explicit pause.
        pendingAutoplay = false
        resetGateStrikes()
        val t = time ?: effectiveTime()
        // Without a given time the room freezes at its current position. seekNonce is not changed.
        clock = clock.copy(paused = true, time = t, at = nowMs(), setBy = p?.name ?: "CNor")
        system("paused", JSONObject().put("name", p?.name ?: "Someone").put("time", fmt(clock.time)))
        broadcastControl(true)
    }

    fun requestPlay(id: String, time: Double?) {
        if (!canControl(id)) return
        val p = peers[id]
        // A blocked play is remembered as pending, and only the requester gets the waiting notice.
        // runGate starts playback later.
        if (!allReady()) {
            pendingAutoplay = true
            systemTo(id, "waitingReady")
            return
        }
        pendingAutoplay = false
        // Resets the follow anchor so the paused stretch is not counted as owed time.
        lastFollowAt = nowMs()
        val t = time ?: effectiveTime()
        clock = clock.copy(paused = false, time = t, at = nowMs(), setBy = p?.name ?: "CNor")
        system("resumed", JSONObject().put("name", p?.name ?: "Someone"))
        broadcastControl(true)
    }

    fun requestSeek(id: String, time: Double?) {
        if (!canControl(id)) return
        // A seek without a usable time is ignored.
        if (time == null) return
        val p = peers[id]
        // Negative targets are clamped to 0.
        val t = max(0.0, time)
        // When the room is playing and pauseOnBuffer is on, the seek pauses the room and arms
        // autoplay. Playback resumes once every peer has landed, which hasLanded checks through
        // its "seeking" blocker.
        val keepPaused = !clock.paused && rules.pauseOnBuffer
        if (keepPaused) pendingAutoplay = true
        // Built as a new RoomClock rather than copied, with the seek counter one higher.
        clock = RoomClock(
            paused = keepPaused || clock.paused,
            time = t,
            at = nowMs(),
            seekNonce = clock.seekNonce + 1,
            setBy = p?.name ?: "CNor",
        )
        resetGateStrikes()
        system("seeked", JSONObject().put("name", p?.name ?: "Someone").put("time", fmt(t)))
        broadcastControl(true)
    }

    fun setMedia(patch: JSONObject) {
        // Copied through its string form so the previous snapshot is left untouched. Patch keys
        // overwrite, and subtitles always reset.
        val next = JSONObject(media.toString())
        for (k in patch.keys()) next.put(k, patch.get(k))
        next.put("subtitles", JSONArray())
        next.put("subtitleSelection", JSONObject.NULL)
        mediaSnapshot = next
        // New media rewinds to 0, paused, with a fresh seek nonce.
        clock = clock.copy(paused = true, time = 0.0, at = nowMs(), seekNonce = clock.seekNonce + 1)
        pendingAutoplay = false
        resetGateStrikes()
        // Guests must mark themselves ready again. The host keeps its flag.
        for (p in peers.values) if (!p.isHost) p.ready = false
        broadcast(JSONObject().put("t", "playlist").put("media", media))
        broadcastControl(true)
        broadcastRoster()
    }

    fun setSubtitle(subtitle: JSONObject) {
        // Appends the subtitle and selects it. The first subtitle added gets index 0.
        val list = media.optJSONArray("subtitles") ?: JSONArray()
        list.put(subtitle)
        media.put("subtitles", list)
        media.put("subtitleSelection", JSONObject().put("kind", "added").put("index", list.length() - 1))
        broadcast(JSONObject().put("t", "playlist").put("media", media))
    }

    fun setSubtitleSelection(selection: JSONObject?) {
        // null clears the selection as a JSON null.
        media.put("subtitleSelection", selection ?: JSONObject.NULL)
        broadcast(JSONObject().put("t", "playlist").put("media", media))
    }

    fun setRules(next: RoomRules) {
        // Goes through the rules setter, so guests get the new rules.
        rules = next
    }

    fun setTuning(next: SyncTuning) {
        // Goes through the tuning setter, so guests get a tuning frame.
        tuning = next
    }

    /**
     * The host's own player state. The host has no socket, so this call is its only source of
     * reports and heartbeat.
     */
    fun reportLocal(state: JSONObject) {
        val host = peers["host"] ?: return
        host.report = host.report.merged(state)
        host.reportAt = nowMs()
        host.lastSeen = nowMs()
    }

    fun setReady(id: String, value: Boolean) {
        val p = peers[id] ?: return
        p.ready = value
        broadcastRoster()
    }

    fun kick(id: String, ban: Boolean = false): Boolean {
        // Unknown ids and the host cannot be kicked, and both return false.
        val p = peers[id] ?: return false
        if (p.isHost) return false
        val addr = p.address
        // A ban is recorded only for peers with an address.
        if (ban && addr != null) banned[addr] = p.name
        runCatching {
            // The guest is told why before its socket closes. Send failures are ignored.
            p.sock?.send(JSONObject().put("t", "room:closed").put("reason", if (ban) "banned" else "kicked").toString())
        }
        runCatching { p.sock?.close() }
        peers.remove(id)
        // This only pauses if the room was playing.
        pauseForDeparture()
        system(if (ban) "banned" else "kicked", JSONObject().put("name", p.name))
        broadcastRoster()
        return true
    }

    /**
     * Returns pairs of address and the name recorded at ban time.
     */
    fun listBanned(): List<Pair<String, String>> = banned.entries.map { it.key to it.value }

    /**
     * Returns true only if the address was banned.
     */
    fun unban(address: String): Boolean = banned.remove(address) != null

    fun sendChat(id: String, text: String?, replyTo: JSONObject?) {
        val p = peers[id] ?: return
        // Text is cut to 500 characters and trimmed, and blank text is dropped.
        val clean = (text ?: "").take(500).trim()
        if (clean.isEmpty()) return
        val entry = JSONObject()
            .put("from", p.name).put("text", clean)
            .put("at", System.currentTimeMillis()).put("kind", "user")
        // A reply quote is attached only if its target is still in the log.
        quote(replyTo)?.let { entry.put("reply", it) }
        pushChat(entry)
        // The frame is sent as a copy, so the stored entry never gets the "t" field.
        broadcast(JSONObject(entry.toString()).put("t", "chat:msg"))
        onChat?.invoke(entry)
    }

    fun react(id: String, target: JSONObject?, emoji: String?) {
        val p = peers[id] ?: return
        if (!isEmoji(emoji)) return
        val hit = find(target) ?: return
        // isEmoji has accepted the value, and the trimmed text is the reaction key.
        val e = emoji!!.trim()
        val map = hit.optJSONObject("reactions") ?: JSONObject().also { hit.put("reactions", it) }
        val byKind = map.optJSONArray(e) ?: JSONArray()
        var had = false
        val kept = JSONArray()
        // Toggle: the first occurrence of this peer's name is removed, otherwise the name is
        // added. For example, ["Ann","Bo"] with Ann reacting becomes ["Bo"].
        for (i in 0 until byKind.length()) {
            val n = byKind.optString(i)
            if (n == p.name && !had) had = true else kept.put(n)
        }
        if (!had) kept.put(p.name)
        // A reaction with no names left is removed entirely.
        if (kept.length() > 0) map.put(e, kept) else map.remove(e)
        val update = JSONObject()
            .put("at", hit.optLong("at")).put("from", hit.optString("from"))
            .put("reactions", JSONObject(map.toString()))
        broadcast(JSONObject(update.toString()).put("t", "reaction"))
        onReaction?.invoke(update)
    }

    fun blast(id: String, emoji: String?) {
        val p = peers[id] ?: return
        if (!isEmoji(emoji)) return
        val now = nowMs()
        // Each peer can blast at most once per BLAST_COOLDOWN_MS (110 ms). Blasts inside the
        // window are dropped silently.
        if (now - p.lastBlastAt < BLAST_COOLDOWN_MS) return
        p.lastBlastAt = now
        val blast = JSONObject().put("emoji", emoji!!.trim()).put("from", p.name).put("at", System.currentTimeMillis())
        broadcast(JSONObject(blast.toString()).put("t", "blast:msg"))
        onBlast?.invoke(blast)
    }

    private fun find(ref: JSONObject?): JSONObject? {
        // at must be numeric. The first log entry matching both at and from is returned.
        if (ref == null || ref.opt("at") !is Number) return null
        val at = ref.optLong("at")
        val from = ref.optString("from")
        return chatLog.find { it.optLong("at") == at && it.optString("from") == from }
    }

    // ---------------------------------------------------------------- tick

    private fun tick() {
        // The gate runs before the follow pull, so a room the gate just paused is not pulled.
        runGate()
        followSlowest()
        // Close the sockets of peers silent for ~6 s before the frames below.
        reapDeadPeers()
        broadcastControl(false)
        // The tick's control frame reaches the local listener without the immediate flag.
        onControl?.invoke(controlFrame())
        onRoster?.invoke(roster())
        val now = nowMs()
        // Each open guest socket gets a ping whose echo comes back in a pong. The rtt sent is the
        // raw sample when there is one, otherwise the smoothed value.
        for (p in peers.values) {
            val sock = p.sock ?: continue
            if (!sock.isOpen) continue
            runCatching {
                sock.send(
                    JSONObject().put("t", "ping")
                        .put("echo", now).put("rtt", Math.round(p.rttRaw ?: p.rtt))
                        .toString(),
                )
            }
        }
    }

    /** Close the socket of any peer whose heartbeat has gone silent past ~6 s;
     *  its onClose then removes it. The local host has no socket, so it is
     *  never reaped. */
    private fun reapDeadPeers() {
        val now = nowMs()
        // Iterates over a copy, because closing a socket can run onClose, which removes from
        // peers.
        for (p in peers.values.toList()) {
            val sock = p.sock ?: continue
            // Silent for more than PEER_TIMEOUT_MS (6000 ms) since any frame.
            if (now - p.lastSeen > PEER_TIMEOUT_MS) runCatching { sock.close() }
        }
    }

    /** A peer dropped: pause the running room where it is. */
    private fun pauseForDeparture() {
        if (clock.paused) return
        // Freezes the room at its current extrapolated position.
        clock = clock.copy(paused = true, time = effectiveTime(), at = nowMs())
        broadcastControl(true)
    }

    private fun resetGateStrikes() {
        // Explicit commands restart both gate counters, so earlier ticks do not count toward the
        // next pause or resume.
        blockedTicks = 0
        clearTicks = 0
    }

    /**
     * Consecutive ticks with blockers, and consecutive clear ticks while autoplay is pending.
     */
    private var blockedTicks = 0
    private var clearTicks = 0

    private fun runGate() {
        val now = nowMs()
        // Strikes and holds are updated before blockers are read, so expired holds already stop
        // blocking.
        trackBuffering(now)
        val blockers = blockers()
        waitReason = blockers.firstOrNull()?.reason ?: ""
        if (blockers.isNotEmpty()) {
            clearTicks = 0
            blockedTicks += 1
            // One blocked tick is tolerated. The second consecutive one pauses a playing room and
            // arms autoplay.
            if (!clock.paused && blockedTicks >= GATE_STRIKES) {
                pendingAutoplay = true
                clock = clock.copy(paused = true, time = effectiveTime(), at = nowMs())
                holdBuffering(blockers, nowMs())
                // The message follows the first blocker only. Any reason other than buffering
                // reports as not ready.
                systemThrottled(if (blockers[0].reason == "buffering") "pausedBuffering" else "pausedNotReady")
                broadcastControl(true)
            }
            return
        }
        blockedTicks = 0
        if (!pendingAutoplay) return
        // If the room is already playing, nothing is pending any more.
        if (!clock.paused) { pendingAutoplay = false; clearTicks = 0; return }
        clearTicks += 1
        // With GATE_STRIKES = 2, the room resumes on the second consecutive clear tick.
        if (clearTicks < GATE_STRIKES) return
        pendingAutoplay = false
        clearTicks = 0
        lastFollowAt = nowMs()
        // A resume is not a seek: seekNonce stays unchanged.
        clock = clock.copy(paused = false, time = effectiveTime(), at = nowMs(), setBy = "CNor")
        systemThrottled("autoResumed")
        broadcastControl(true)
    }

    private fun followSlowest() {
        // Only acts while followSlowest is enabled and the room is playing.
        if (!rules.followSlowest || clock.paused) return
        val now = nowMs()
        // Elapsed time since the last pull, capped at two seconds.
        val elapsedSec = min(2.0, (now - lastFollowAt) / 1_000.0)
        val owedMs = 1_000.0 * elapsedSec
        if (owedMs < FOLLOW_INTERVAL_MS) return // under a second owed; keep the anchor
        lastFollowAt = now
        val eff = effectiveTime()
        var behind = 0.0
        for (p in peers.values) {
            // Counts only peers that are loaded, playing, not stalled, and whose report is fresh.
            // The socketless host always counts as fresh.
            if (p.report.running && p.report.duration > 0 && !p.report.paused && !p.report.stalled &&
                (p.sock == null || now - p.reportAt <= REPORT_STALE_MS)
            ) {
                // Where the peer is NOW, not where it was when it last spoke.
                behind = max(behind, eff - peerPosition(p))
            }
        }
        // Nobody is meaningfully behind: nothing to catch up with.
        if (behind <= FOLLOW_DEADBAND) return
        // Pull the room back by at most 5% of the elapsed time.
        val step = min(behind - FOLLOW_DEADBAND, elapsedSec * MAX_PULL_RATE)
        // Re-anchoring at now keeps effectiveTime continuous from eff - step.
        clock = clock.copy(time = eff - step, at = now)
    }

    /**
     * Blockers are computed fresh on each call. serverAt lets a receiver age the extrapolated time
     * by its own delay.
     */
    fun controlFrame(): JSONObject {
        val bl = blockers()
        return JSONObject()
            .put("t", "control")
            .put("paused", clock.paused)
            .put("time", effectiveTime())
            .put("seekNonce", clock.seekNonce)
            .put("setBy", clock.setBy)
            .put("serverAt", nowMs())
            .put("allReady", bl.isEmpty())
            .put("waitReason", bl.firstOrNull()?.reason ?: "")
            .put("waitFor", JSONArray(bl.map { it.name }))
    }

    fun roster(): JSONArray {
        val eff = effectiveTime()
        // Each peer's waiting reason comes from the same blocker pass as the control frame.
        val blockersById = blockers().associate { it.id to it.reason }
        return JSONArray().also { out ->
            for (p in peers.values) {
                out.put(
                    JSONObject()
                        .put("id", p.id).put("name", p.name).put("isHost", p.isHost)
                        .put("ready", p.ready).put("rtt", Math.round(p.rtt))
                        .put("running", p.report.running).put("paused", p.report.paused)
                        .put("fileName", p.report.fileName).put("fileSize", p.report.fileSize)
                        .put("duration", p.report.duration).put("time", p.report.time)
                        .put("drift", if (p.report.running) p.report.time - eff else 0.0)
                        .put("loaded", p.report.running && p.report.duration > 0)
                        .put("stalled", p.report.stalled)
                        .put("waiting", blockersById[p.id] ?: ""),
                )
            }
        }
    }

    /**
     * Skips the socketless host and closed sockets, and swallows send failures.
     */
    private fun broadcast(obj: JSONObject) {
        val text = obj.toString()
        for (p in peers.values) {
            val sock = p.sock ?: continue
            if (sock.isOpen) runCatching { sock.send(text) }
        }
    }

    private fun broadcastControl(immediate: Boolean) {
        val frame = controlFrame().put("immediate", immediate)
        broadcast(frame)
        // Only immediate frames reach the local listener here, because tick sends its own frame.
        if (immediate) onControl?.invoke(frame)
    }

    private fun broadcastRoster() {
        val roster = roster()
        broadcast(JSONObject().put("t", "roster").put("users", roster))
        onRoster?.invoke(roster)
    }

    // ------------------------------------------------------------ chat log

    private fun quote(ref: JSONObject?): JSONObject? {
        // A quote keeps 160 characters of text plus the code and params of system lines.
        val hit = find(ref) ?: return null
        return JSONObject()
            .put("from", hit.optString("from"))
            .put("text", hit.optString("text").take(160))
            .put("code", hit.opt("code") ?: JSONObject.NULL)
            .put("params", hit.opt("params") ?: JSONObject.NULL)
            .put("kind", hit.optString("kind"))
            .put("at", hit.optLong("at"))
    }

    private fun pushChat(entry: JSONObject) {
        chatLog += entry
        // Past 300 entries the oldest is dropped.
        if (chatLog.size > 300) chatLog.removeAt(0)
    }

    /**
     * System lines come from "CNor" and carry their code and params, so a receiver has more than
     * the English text.
     */
    private fun system(code: String, params: JSONObject = JSONObject()) {
        val line = JSONObject()
            .put("from", "CNor").put("code", code).put("params", params)
            .put("text", sysText(code, params)).put("at", System.currentTimeMillis()).put("kind", "system")
        pushChat(line)
        broadcast(JSONObject(line.toString()).put("t", "chat:msg"))
        onChat?.invoke(line)
    }

    private fun systemThrottled(code: String, params: JSONObject = JSONObject()) {
        // For example, pausedBuffering at t and again at t + 10 s posts only once. Each code has
        // its own timer.
        val last = lastSystemAt[code] ?: 0L
        // At most one message per code every 30 s.
        val nowMono = nowMs()
        if (nowMono - last < SYSTEM_REPEAT_MS) return
        lastSystemAt[code] = nowMono
        system(code, params)
    }

    /**
     * Sent only to this peer and not stored in the chat log.
     */
    private fun systemTo(id: String, code: String, params: JSONObject = JSONObject()) {
        val peer = peers[id]
        val line = JSONObject()
            .put("from", "CNor").put("code", code).put("params", params)
            .put("text", sysText(code, params)).put("at", System.currentTimeMillis()).put("kind", "system")
        val sock = peer?.sock
        if (sock != null && sock.isOpen) {
            sock.send(JSONObject(line.toString()).put("t", "chat:msg").toString())
        } else if (id == "host") {
            onChat?.invoke(line) // local host sees its own feedback directly
        }
    }

    // --------------------------------------------------------------- close

    fun stop(reason: String = "host_left") {
        tickJob?.cancel()
        tickJob = null
        // The closing notice goes out only if the room was open.
        if (open) broadcast(JSONObject().put("t", "room:closed").put("reason", reason))
        // Copied first: closing a socket runs its onClose, which removes the peer.
        for (p in peers.values.toList()) runCatching { p.sock?.close() }
        peers.clear()
        scope?.cancel()
        scope = null
        open = false
        // Chat is cleared, but bans and the password backoff are kept.
        chatLog.clear()
    }

    private fun tuningJson(): JSONObject = tuning.toJson()

    companion object {
        /** First hold after a stall; doubles per consecutive stall up to the cap. */
        private const val BUFFER_HOLD_BASE = 3_000L
        // Cap that holdBuffering applies to the doubled hold.
        private const val BUFFER_HOLD_MAX = 12_000L
        /** Continuous clean playback this long forgives the stall history. */
        private const val BUFFER_CLEAR_MS = 45_000L
    }
}

/**
 * Constant-time string comparison (SHA-256 both sides).
 */
internal fun safeEqual(a: String, b: String): Boolean {
  // Both inputs are hashed to 32-byte digests before MessageDigest.isEqual, so the compared arrays
  // always have equal length.
  val md = MessageDigest.getInstance("SHA-256")
  return MessageDigest.isEqual(md.digest(a.toByteArray()).also { md.reset() }, md.digest(b.toByteArray()))
}

/**
 * For example, 3725.9 gives "1:02:05", 65 gives "1:05", and negative input gives "0:00".
 */
internal fun fmt(sec: Double): String {
  val s = max(0.0, floor(sec)).toLong()
  val h = s / 3600
  val m = (s % 3600) / 60
  val ss = s % 60
  return if (h > 0) "%d:%02d:%02d".format(h, m, ss) else "%d:%02d".format(m, ss)
}

// Timing constants.
internal const val HOST_ID = "host"
/**
 * Silence limit used by reapDeadPeers.
 */
private const val PEER_TIMEOUT_MS = 6000L
/**
 * Minimum spacing between repeats of one throttled system code.
 */
private const val SYSTEM_REPEAT_MS = 30000L
/**
 * Consecutive blocked ticks before an auto-pause, and clear ticks before an auto-resume.
 */
private const val GATE_STRIKES = 2
internal const val BLAST_COOLDOWN_MS = 110L
/**
 * followSlowest waits until at least this much time is owed before pulling.
 */
private const val FOLLOW_INTERVAL_MS = 1000L
/**
 * Seconds behind that are ignored by followSlowest.
 */
private const val FOLLOW_DEADBAND = 0.12
/**
 * Largest pull per second of elapsed time.
 */
private const val MAX_PULL_RATE = 0.05 // ±5%
/**
 * Age after which a guest's report makes it a "gone" blocker and leaves the follow pull.
 */
private const val REPORT_STALE_MS = 2500L
internal const val BUFFER_HOLD_MS = 3000L
private const val BUFFER_HOLD_MAX_MS = 12000L
private const val BUFFER_RECOVERY_MS = 45000L

/**
 * Seconds of allowed gap between a paused seek target and the reported frame.
 */
private const val LANDED_TOLERANCE = 0.5

/**
 * Compose the system message text for a room event code. Unknown codes are
 * returned unchanged.
 */
internal fun sysText(code: String, p: JSONObject): String = when (code) {
  "joined" -> "${p.optString("name")} joined"
  "left" -> "${p.optString("name")} left"
  "paused" -> "${p.optString("name")} paused at ${p.optString("time")}"
  "resumed" -> "${p.optString("name")} resumed"
  "seeked" -> "${p.optString("name")} jumped to ${p.optString("time")}"
  "kicked" -> "${p.optString("name")} was kicked"
  "banned" -> "${p.optString("name")} was banned"
  "pausedNotReady" -> "Paused, someone is not ready"
  "pausedBuffering" -> "Paused, someone is still buffering"
  "waitingReady" -> "Waiting for everyone to be ready"
  "autoResumed" -> "Everyone is ready now, resuming"
  "roomOpen" -> "Room \"${p.optString("room")}\" is open on port ${p.optInt("port")}"
  "roomOpenOnline" -> "Room \"${p.optString("room")}\" is open"
  "renamed" -> "${p.optString("name")} is now ${p.optString("to")}"
  else -> code
}
