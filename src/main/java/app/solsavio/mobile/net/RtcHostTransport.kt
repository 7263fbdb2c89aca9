package app.solsavio.mobile.net

import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

private const val TAG = "RtcHostTransport"

/**
 * Same 4000 ms value as the private constant in RtcGuestTransport.
 */
private const val RTC_GRACE_MS = 4000L

/**
 * WebRTC DataChannel — host side, serving any number of guests behind one
 * signaling room.
 *
 * The signaling room is the rendezvous AND the fallback: a DataChannel
 * that fails to open within a short grace window is put on `relay` mode,
 * sending everything through the room instead.
 *
 * One instance per room. Each arriving guest gets its own
 * [PeerLink] — its own PeerConnection, DataChannel and ICE — exposed to
 * the layer above as an ordinary [RoomSocket] through [onPeerSocket].
 *
 * Offerer = host: signaling connect happens first, and an offer goes out
 * as soon as a guest joins.
 */
class RtcHostTransport(context: Context) {
    /** Exposes a per-guest leg to the layer above, tagged with a host label. */
    var onPeerSocket: ((RoomSocket, String) -> Unit)? = null

    /** The whole transport stopped. Per-guest legs carry their own onClose. */
    var onClosed: (() -> Unit)? = null

    /**
     * The application context keeps this transport from holding an Activity alive.
     */
    private val appContext: Context = context.applicationContext
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    private val signaling = SignalingClient()
    private val links = LinkedHashMap<String, PeerLink>()
    private var closed = false

    // Initializes WebRTC and creates the factory on first use.
    private val factory: PeerConnectionFactory by lazy {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appContext)
                .createInitializationOptions(),
        )
        PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    /**
     * Only STUN servers; when no direct path is found, the relay fallback carries the traffic.
     */
    private val iceServers: List<PeerConnection.IceServer>
        get() = listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
            PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer(),
        )

    /**
     * Open the room and start listening for peers. Returns the room code.
     * No PeerConnection is opened until a guest joins.
     */
    suspend fun start(): String {
        val code = createRoomCode()

        signaling.onPeerJoin = { peerId ->
            scope.launch { addPeer(peerId) }
        }
        signaling.onPeerLeave = { peerId ->
            scope.launch { links.remove(peerId)?.shutdown() }
        }
        signaling.onSignal = { msg ->
            val peerId = msg.optString("peerId")
            links[peerId]?.handleSignal(msg)
        }
        signaling.onData = { peerId, frame ->
            // Data arriving through the room means the guest is on the relay;
            // mirror relay mode on the host so replies follow the same path.
            links[peerId]?.let { it.useRelay(false); it.deliver(frame) }
        }
        signaling.onRelay = { peerId -> links[peerId]?.useRelay(false) }
        signaling.onClosed = { _ ->
            // Signaling room dropped — try to reconnect unless stopped.
            if (!closed) scope.launch { reconnectSignaling(code) }
        }
        signaling.onError = { t -> Log.w(TAG, "signaling", t) }

        signaling.connect(code, "host")
        return code
    }

    private suspend fun reconnectSignaling(code: String) {
        // Three quick retries, then give up and stop.
        for (backoffMs in longArrayOf(500, 1500, 3000)) {
            // Waits 500, 1500, then 3000 ms, about 5 s in all, then stops the transport.
            delay(backoffMs)
            // Checked after each wait so stop() during a backoff ends the loop without
            // reconnecting.
            if (closed) return
            try {
                signaling.connect(code, "host")
                return
            } catch (_: Exception) { /* try again */ }
        }
        stop()
    }

    private fun addPeer(peerId: String) {
        // A repeated join for a known peer keeps its existing link.
        if (closed || links.containsKey(peerId)) return
        val link = PeerLink(peerId)
        links[peerId] = link
        // Exposed before negotiate so the layer above can set its callbacks first; negotiate can
        // fall back to the relay synchronously and fire onOpen right away.
        onPeerSocket?.invoke(link, "webrtc:$peerId")
        link.negotiate()
    }

    fun stop() {
        if (closed) return
        // Set before teardown so a pending reconnect loop and later joins see it and stop.
        closed = true
        // Copy before iterating: shutdown fires onClose, and a handler that calls close() removes
        // from links while the loop runs.
        links.values.toList().forEach { it.shutdown() }
        links.clear()
        signaling.close()
        onClosed?.invoke()
    }

    /** Per-guest leg over the shared signaling room + a dedicated DataChannel. */
    private inner class PeerLink(private val peerId: String) : RoomSocket {
        override var onOpen: (() -> Unit)? = null
        override var onClose: (() -> Unit)? = null
        override var onMessage: ((String) -> Unit)? = null
        override var onError: ((String) -> Unit)? = null

        private var pc: PeerConnection? = null
        private var dc: DataChannel? = null
        private var opened = false
        private var relay = false
        private var dead = false
        private var haveRemoteDescription = false
        private val pendingCandidates = mutableListOf<IceCandidate>()
        private var graceJob: Job? = null

        /**
         * Reads false after shutdown even if the link had opened, so send() and the grace timer
         * both stop acting.
         */
        override val isOpen: Boolean get() = opened && !dead

        /** Frames reach the layer above on the main thread, in arrival order, until shutdown. */
        fun deliver(frame: String) { scope.launch { if (!dead) onMessage?.invoke(frame) } }

        fun negotiate() {
            val conn = factory.createPeerConnection(
                PeerConnection.RTCConfiguration(iceServers),
                object : PeerConnection.Observer {
                    override fun onIceCandidate(c: IceCandidate) {
                        signaling.send(
                            JSONObject()
                                .put("t", "ice").put("peerId", peerId)
                                .put(
                                    "candidate",
                                    JSONObject()
                                        .put("candidate", c.sdp)
                                        .put("sdpMid", c.sdpMid)
                                        .put("sdpMLineIndex", c.sdpMLineIndex),
                                ),
                        )
                    }
                    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
                        if (newState == PeerConnection.PeerConnectionState.FAILED) useRelay(true)
                    }
                    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
                        if (newState == PeerConnection.IceConnectionState.FAILED) useRelay(true)
                    }
                    override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}
                    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
                    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
                    override fun onAddStream(stream: MediaStream?) {}
                    override fun onRemoveStream(stream: MediaStream?) {}
                    override fun onDataChannel(channel: DataChannel?) {}
                    override fun onRenegotiationNeeded() {}
                    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}
                    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
                },
            ) ?: run {
                useRelay(true)
                return
            }
            pc = conn

            val cfg = DataChannel.Init().apply { ordered = true }
            // The channel is created before the offer so the offer carries a data section; without
            // it the guest would have nothing to answer on.
            wireChannel(conn.createDataChannel("cnor", cfg))

            scope.launch {
                // A failed offer returns null and nothing is sent; the grace timer then moves this
                // link to the relay after 4 s.
                val offer = createOfferSuspend(conn) ?: return@launch
                setLocalDescriptionSuspend(conn, offer)
                // Sent only after the local description is set, so this side is ready to emit and
                // accept ICE for it.
                signaling.send(
                    JSONObject()
                        .put("t", "offer")
                        .put("peerId", peerId)
                        .put("sdp", offer.description),
                )
            }
            startGrace()
        }

        /** If the P2P leg doesn't open within 4 s, fall back to the relay. */
        private fun startGrace() {
            graceJob = scope.launch {
                delay(RTC_GRACE_MS)
                if (!isOpen) useRelay(true)
            }
        }

        fun handleSignal(msg: JSONObject) {
            when (msg.optString("t")) {
                "answer" -> {
                    // Captured here, so the coroutine keeps this connection even if a relay
                    // fallback nulls pc in the meantime.
                    val peerConn = pc ?: return
                    scope.launch {
                        try {
                            val desc = SessionDescription(
                                SessionDescription.Type.ANSWER, msg.optString("sdp"),
                            )
                            setRemoteDescriptionSuspend(peerConn, desc)
                        } catch (_: Throwable) {
                            // ignore: bad answer → grace timer falls back to the relay
                        }
                        // Candidates that arrive before the answer are queued, because a
                        // PeerConnection cannot add a candidate without a remote description. They
                        // are replayed here in arrival order.
                        haveRemoteDescription = true
                        pendingCandidates.forEach { peerConn.addIceCandidate(it) }
                        pendingCandidates.clear()
                    }
                }
                "ice" -> {
                    val c = msg.optJSONObject("candidate") ?: return
                    val ice = IceCandidate(
                        c.optString("sdpMid"),
                        c.optInt("sdpMLineIndex"),
                        c.optString("candidate"),
                    )
                    if (!haveRemoteDescription) pendingCandidates.add(ice)
                    else pc?.addIceCandidate(ice)
                }
            }
        }

        private fun wireChannel(channel: DataChannel?) {
            if (channel == null) return
            dc = channel
            channel.registerObserver(object : DataChannel.Observer {
                override fun onStateChange() {
                    when (channel.state()) {
                        DataChannel.State.OPEN -> markOpen()
                        // Closing pc in useRelay also closes the channel and lands here; the relay
                        // flag keeps that from announcing a second time.
                        DataChannel.State.CLOSED -> if (!relay) useRelay(true)
                        else -> {}
                    }
                }
                override fun onBufferedAmountChange(previousAmount: Long) {}
                override fun onMessage(buffer: DataChannel.Buffer) {
                    if (buffer.binary) return  // text frames only
                    // Only the bytes remaining in the buffer are copied, then decoded as UTF-8.
                    val bytes = ByteArray(buffer.data.remaining())
                    buffer.data.get(bytes)
                    deliver(String(bytes, StandardCharsets.UTF_8))
                }
            })
        }

        fun useRelay(announce: Boolean) {
            if (relay || dead) return
            relay = true
            graceJob?.cancel()
            try { pc?.close() } catch (_: Throwable) {}
            pc = null
            if (announce) signaling.send(JSONObject().put("t", "relay").put("peerId", peerId))
            // For the relay leg the joined peer is by definition present.
            markOpen()
        }

        private fun markOpen() {
            // Cancelled before the opened check, so a late OPEN or relay switch always stops the
            // timer.
            graceJob?.cancel()
            if (opened || dead) return
            opened = true
            onOpen?.invoke()
        }

        fun shutdown() {
            if (dead) return
            dead = true
            graceJob?.cancel()
            try { dc?.close() } catch (_: Throwable) {}
            try { pc?.close() } catch (_: Throwable) {}
            onClose?.invoke()
        }

        override fun send(frame: String) {
            // Frames sent before open or after shutdown are dropped, not queued.
            if (!isOpen) return
            if (relay) {
                signaling.send(
                    JSONObject().put("t", "data").put("peerId", peerId).put("d", frame),
                )
            } else {
                val ch = dc ?: return
                val buf = ByteBuffer.wrap(frame.toByteArray(StandardCharsets.UTF_8))
                // Sent as UTF-8 text; the receiving side drops binary frames, as onMessage here
                // does.
                ch.send(DataChannel.Buffer(buf, /*binary=*/false))
            }
        }

        override fun close() {
            // Removed first so later room traffic for this peer finds no link; shutdown itself
            // runs only once.
            links.remove(peerId)
            shutdown()
        }
    }

    // ── SDP coroutine wrappers ───────────
    private suspend fun createOfferSuspend(conn: PeerConnection): SessionDescription? =
        suspendCancellableCoroutine { c ->
            conn.createOffer(object : SdpObserver by NoopHostSdpObserver {
                override fun onCreateSuccess(desc: SessionDescription?) {
                    if (c.isActive) c.resume(desc)
                }
                override fun onCreateFailure(error: String?) {
                    if (c.isActive) c.resume(null)
                }
            }, MediaConstraints())
        }

    private suspend fun setLocalDescriptionSuspend(conn: PeerConnection, desc: SessionDescription) =
        suspendCancellableCoroutine<Unit> { c ->
            conn.setLocalDescription(object : SdpObserver by NoopHostSdpObserver {
                override fun onSetSuccess() { if (c.isActive) c.resume(Unit) }
                override fun onSetFailure(error: String?) {
                    if (c.isActive) c.resumeWithException(Exception(error))
                }
            }, desc)
        }

    private suspend fun setRemoteDescriptionSuspend(conn: PeerConnection, desc: SessionDescription) =
        suspendCancellableCoroutine<Unit> { c ->
            conn.setRemoteDescription(object : SdpObserver by NoopHostSdpObserver {
                override fun onSetSuccess() { if (c.isActive) c.resume(Unit) }
                override fun onSetFailure(error: String?) {
                    if (c.isActive) c.resumeWithException(Exception(error))
                }
            }, desc)
        }
}
