/*
 * Connects a guest to one room as the WebRTC answerer, with the signaling server as a fallback
 * path. connect wires the SignalingClient callbacks, joins as "guest" and starts a 4 s grace
 * timer. An incoming "offer" builds a PeerConnection, applies the offer, flushes buffered ICE
 * candidates and sends back an "answer". The host-created DataChannel arrives through
 * onDataChannel and marks the transport open; the grace timer, a FAILED connection or a closed
 * channel instead switch transport to RELAY, after which send wraps text in "data" frames. The
 * opened and closed flags, shared by every path, keep onOpen and onClose from firing more than
 * once.
 */
package app.solsavio.mobile.net

import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONException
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

private const val TAG = "RtcGuestTransport"

/**
 * Grace window of 4000 ms, after which startGrace switches to the relay if nothing has opened yet.
 */
private const val RTC_GRACE_MS = 4000L

/**
 * Guest-side WebRTC transport with a signaling-relay fallback.
 * It signs in as 'guest', receives the host's offer and answers it. If no RTC
 * DataChannel opens within the grace window, or the connection fails, it falls
 * through to the signaling-server relay, whose 'data' frames feed onMessage.
 */
class RtcGuestTransport(context: Context) : RoomSocket {

  /**
   * Selects the path send uses; it starts as RTC and useRelay is the only place that changes it,
   * always to RELAY, so there is no way back to RTC.
   */
  private enum class Transport { RTC, RELAY }

  override var onOpen: (() -> Unit)? = null
  override var onMessage: ((String) -> Unit)? = null
  override var onClose: (() -> Unit)? = null
  override var onError: ((String) -> Unit)? = null

  private val scope = CoroutineScope(Dispatchers.Main)
  private val signaling = SignalingClient()
  private var pc: PeerConnection? = null
  private var dc: DataChannel? = null
  private var transport = Transport.RTC
  private var opened = false
  private var closed = false
  private var haveRemoteDescription = false
  /**
   * ICE candidates from the host that arrive before the offer's remote description is set;
   * handleOffer adds and clears them once it is.
   */
  private val pendingCandidates = mutableListOf<IceCandidate>()
  private var graceJob: Job? = null

  /**
   * True only after markOpen has run and before shutdown or close.
   */
  override val isOpen: Boolean get() = opened && !closed

  /**
   * Built on first use in buildPeerConnection, so WebRTC is initialized only once an offer
   * arrives.
   */
  private val factory: PeerConnectionFactory by lazy {
    PeerConnectionFactory.initialize(
      PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
        .createInitializationOptions()
    )
    PeerConnectionFactory.builder().createPeerConnectionFactory()
  }

  suspend fun connect(code: String) {
    // Callbacks are wired before connecting, so frames that arrive right after the socket opens
    // are not dropped by a null callback.
    wireSignaling()
    // Suspends until the signaling socket opens; a failed connect throws here, before the grace
    // timer starts.
    signaling.connect(code, "guest")
    startGrace()
    var waited = 0
    // Polls every 100 ms for up to 200 rounds, 20 s in all, and ends early once RTC or the relay
    // opens or the transport closes.
    while (!isOpen && !closed && waited < 200) { delay(100); waited++ }
    // Reached when the transport closed during the wait or nothing opened within 20 s; close also
    // shuts down signaling before the throw.
    if (!isOpen) { close(); throw Exception("RTC_CONNECT_TIMEOUT") }
  }

  private fun wireSignaling() {
    signaling.onSignal = { msg -> handleSignal(msg) }
    // Data frames through the room mean the host is already on the relay, so the switch is made
    // without announcing, and then the text is passed on.
    signaling.onData = { _, d -> useRelay(false); onMessage?.invoke(d) }
    // The host announced the relay; follow it silently.
    signaling.onRelay = { useRelay(false) }
    // The room closing ends the transport here without closing pc or dc.
    signaling.onClosed = { shutdown() }
    signaling.onError = { e -> onError?.invoke(e.message ?: "signal-error") }
  }

  // If no RTC datachannel opens within the grace window, fall back to the
  // signaling relay.
  private fun startGrace() {
    graceJob = scope.launch {
      delay(RTC_GRACE_MS)
      if (!isOpen) useRelay(true)
    }
  }

  private fun handleSignal(msg: JSONObject) {
    when (msg.optString("t")) {
      "offer" -> scope.launch { handleOffer(msg) }
      "ice" -> {
        val ic = msg.optJSONObject("candidate") ?: return
        // The opt getters turn missing fields into empty strings and index 0.
        val cand = IceCandidate(ic.optString("sdpMid"), ic.optInt("sdpMLineIndex"), ic.optString("candidate"))
        // Candidates can arrive before the offer is applied, and addIceCandidate needs a remote
        // description, so they wait in pendingCandidates.
        if (!haveRemoteDescription) pendingCandidates.add(cand) else pc?.addIceCandidate(cand)
      }
    }
  }

  private suspend fun handleOffer(msg: JSONObject) {
    // Once on the relay, late offers are ignored and no PeerConnection is built.
    if (transport == Transport.RELAY) return
    val peer = buildPeerConnection() ?: return
    val offer = SessionDescription(SessionDescription.Type.OFFER, msg.optString("sdp"))
    setRemoteDescriptionSuspend(peer, offer)
    // From here on, new candidates go straight to the peer; the buffered ones are flushed in
    // arrival order.
    haveRemoteDescription = true
    pendingCandidates.forEach { peer.addIceCandidate(it) }
    pendingCandidates.clear()
    // A failed answer returns null and ends negotiation quietly, leaving the grace timer to fall
    // back to the relay.
    val answer = createAnswerSuspend(peer) ?: return
    setLocalDescriptionSuspend(peer, answer)
    signaling.send(JSONObject().put("t", "answer").put("sdp", answer.description))
  }

  private fun buildPeerConnection(): PeerConnection? {
    val servers = listOf(
      PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
      PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer()
    )
    val config = PeerConnection.RTCConfiguration(servers)
    val obs = object : PeerConnection.Observer {
      override fun onIceCandidate(candidate: IceCandidate) {
        // Each local candidate is trickled as an "ice" frame with the same three fields that the
        // host's handleSignal reads.
        signaling.send(JSONObject().put("t", "ice").put("candidate", JSONObject()
          .put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid)
          .put("sdpMLineIndex", candidate.sdpMLineIndex)))
      }
      // The guest never creates a channel; it adopts the one that the host's offer opened.
      override fun onDataChannel(channel: DataChannel) { wireChannel(channel) }
      override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        if (newState == PeerConnection.PeerConnectionState.FAILED) useRelay(true)
      }
      override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        if (newState == PeerConnection.IceConnectionState.FAILED) useRelay(true)
      }
      override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}
      override fun onIceConnectionReceivingChange(receiving: Boolean) {}
      override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
      override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
      override fun onAddStream(stream: MediaStream?) {}
      override fun onRemoveStream(stream: MediaStream?) {}
      override fun onRenegotiationNeeded() {}
      override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}
    }
    // If creation fails, the offer is dropped and the grace timer decides.
    val peer = factory.createPeerConnection(config, obs) ?: return null
    pc = peer
    return peer
  }

  private fun wireChannel(channel: DataChannel) {
    dc = channel
    channel.registerObserver(object : DataChannel.Observer {
      override fun onMessage(buffer: DataChannel.Buffer) {
        // Binary frames are ignored; only the remaining bytes of text frames, decoded as UTF-8,
        // reach onMessage.
        if (buffer.binary) return
        val bytes = ByteArray(buffer.data.remaining()); buffer.data.get(bytes)
        onMessage?.invoke(String(bytes, Charsets.UTF_8))
      }
      override fun onStateChange() {
        when (channel.state()) {
          DataChannel.State.OPEN -> markOpen()
          // A channel closing while still on RTC switches to the relay.
          DataChannel.State.CLOSED -> onRemoteClose()
          else -> Unit
        }
      }
      override fun onBufferedAmountChange(previousAmount: Long) {}
    })
  }

  // Switch to the signaling-server relay.
  private fun useRelay(announce: Boolean) {
    // A second call, or a call after close, does nothing, so the grace, failure and data paths can
    // all trigger the switch.
    if (transport == Transport.RELAY || closed) return
    transport = Transport.RELAY
    graceJob?.cancel()
    // With pc cleared, later candidates reach nothing through pc?.addIceCandidate.
    pc?.close(); pc = null
    // An announced switch sends a "relay" frame addressed to "host", which moves that guest's leg
    // on the host to the relay too; switches caused by the host are not echoed back.
    if (announce) signaling.send(JSONObject().put("t", "relay").put("peerId", "host"))
    markOpen()  // relay is immediately usable
  }

  private fun markOpen() {
    // Cancelled before the guard, so every open or relay switch stops the timer.
    graceJob?.cancel()
    if (opened || closed) return
    opened = true
    onOpen?.invoke()
  }

  private fun onRemoteClose() {
    // A previously-open RTC channel dropping mid-session: fall back to relay.
    if (transport == Transport.RELAY) return
    useRelay(true)
  }

  private fun shutdown() {
    // Shares the closed flag with close, so onClose fires once, whichever of the two runs first.
    if (closed) return
    closed = true
    graceJob?.cancel()
    onClose?.invoke()
  }

  @Throws(JSONException::class)
  override fun send(text: String) {
    // Sends made before opening or after closing are dropped silently.
    if (!isOpen) return
    if (transport == Transport.RELAY) {
      signaling.send(JSONObject().put("t", "data").put("peerId", "host").put("d", text))
    } else {
      // Sent as a non-binary buffer, because both sides drop binary frames.
      dc?.send(DataChannel.Buffer(ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8)), false))
    }
  }

  override fun close() {
    if (closed) return
    closed = true
    graceJob?.cancel()
    // Errors from closing the channel or the connection are logged and skipped, so signaling still
    // closes and onClose still fires.
    try { dc?.close() } catch (e: Exception) { Log.w(TAG, "dc close", e) }
    try { pc?.close() } catch (e: Exception) { Log.w(TAG, "pc close", e) }
    signaling.close()
    onClose?.invoke()
  }

  // SdpObserver → suspend helpers.
  private suspend fun setRemoteDescriptionSuspend(pc: PeerConnection, desc: SessionDescription): Unit =
    suspendCancellableCoroutine { cont ->
      pc.setRemoteDescription(object : SdpObserver by NoopSdpObserver {
        // isActive guards against resuming a cancelled or already-resumed continuation.
        override fun onSetSuccess() { if (cont.isActive) cont.resume(Unit) }
        override fun onSetFailure(error: String?) { if (cont.isActive) cont.resumeWithException(Exception(error)) }
      }, desc)
    }

  private suspend fun setLocalDescriptionSuspend(pc: PeerConnection, desc: SessionDescription): Unit =
    suspendCancellableCoroutine { cont ->
      pc.setLocalDescription(object : SdpObserver by NoopSdpObserver {
        override fun onSetSuccess() { if (cont.isActive) cont.resume(Unit) }
        override fun onSetFailure(error: String?) { if (cont.isActive) cont.resumeWithException(Exception(error)) }
      }, desc)
    }

  private suspend fun createAnswerSuspend(pc: PeerConnection): SessionDescription? =
    suspendCancellableCoroutine { cont ->
      pc.createAnswer(object : SdpObserver by NoopSdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) { if (cont.isActive) cont.resume(desc) }
        // Unlike the set helpers, a failed answer resumes with null instead of throwing.
        override fun onCreateFailure(error: String?) { if (cont.isActive) cont.resume(null) }
      }, MediaConstraints())
    }
}
