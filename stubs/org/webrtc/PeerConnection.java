// Stand-in for org.webrtc.PeerConnection of Android's WebRTC build: hands on to webrtc-java's
// RTCPeerConnection. Its callbacks come on webrtc-java's one native signaling thread.
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PR_ANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PR_ANSWER, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  /**
   * Keeps only the URL, unlike Android's IceServer builder, which also takes a username, password
   * and TLS settings; none of these can be set here.
   */
  public static class IceServer {
    final String url;

    private IceServer(String url) {
      this.url = url;
    }

    public static Builder builder(String url) {
      return new Builder(url);
    }

    public static class Builder {
      private final String url;

      private Builder(String url) {
        this.url = url;
      }

      public IceServer createIceServer() {
        return new IceServer(url);
      }
    }
  }

  /**
   * Carries only the ICE server list, unlike Android's RTCConfiguration, which has many more
   * settings; none of those exist here or reach webrtc-java.
   */
  public static class RTCConfiguration {
    final List<IceServer> iceServers;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onConnectionChange(PeerConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    // Only data channels are negotiated here, so no stream or track ever arrives.
    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onAddTrack(RtpReceiver receiver, MediaStream[] streams);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();
  }

  private final RTCPeerConnection pc;
  // libwebrtc refuses a remote candidate before the remote description; such candidates wait here.
  private final List<RTCIceCandidate> pendingCandidates = new ArrayList<>();
  private boolean haveRemoteDescription;
  // webrtc-java frees the native side on close; later calls then fail as Android's do, not with a throw.
  private volatile boolean closed;

  private PeerConnection(RTCPeerConnection pc) {
    this.pc = pc;
  }

  static PeerConnection create(dev.onvoid.webrtc.PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
    dev.onvoid.webrtc.RTCConfiguration rtcConfig = new dev.onvoid.webrtc.RTCConfiguration();
    for (IceServer server : config.iceServers) {
      RTCIceServer iceServer = new RTCIceServer();
      iceServer.urls.add(server.url);
      rtcConfig.iceServers.add(iceServer);
    }
    RTCPeerConnection pc = factory.createPeerConnection(rtcConfig, new PeerConnectionObserver() {
      @Override public void onSignalingChange(RTCSignalingState state) {
        observer.onSignalingChange(SignalingState.valueOf(state.name()));
      }

      @Override public void onIceConnectionChange(RTCIceConnectionState state) {
        observer.onIceConnectionChange(IceConnectionState.valueOf(state.name()));
      }

      @Override public void onConnectionChange(RTCPeerConnectionState state) {
        observer.onConnectionChange(PeerConnectionState.valueOf(state.name()));
      }

      @Override public void onIceConnectionReceivingChange(boolean receiving) {
        observer.onIceConnectionReceivingChange(receiving);
      }

      @Override public void onIceGatheringChange(RTCIceGatheringState state) {
        observer.onIceGatheringChange(IceGatheringState.valueOf(state.name()));
      }

      @Override public void onIceCandidate(RTCIceCandidate c) {
        observer.onIceCandidate(new IceCandidate(c.sdpMid, c.sdpMLineIndex, c.sdp));
      }

      @Override public void onIceCandidatesRemoved(RTCIceCandidate[] removed) {
        IceCandidate[] out = new IceCandidate[removed.length];
        for (int i = 0; i < removed.length; i++) out[i] = new IceCandidate(removed[i].sdpMid, removed[i].sdpMLineIndex, removed[i].sdp);
        observer.onIceCandidatesRemoved(out);
      }

      @Override public void onDataChannel(RTCDataChannel channel) {
        observer.onDataChannel(new DataChannel(channel));
      }

      @Override public void onRenegotiationNeeded() {
        observer.onRenegotiationNeeded();
      }
    });
    return pc == null ? null : new PeerConnection(pc);
  }

  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    RTCDataChannelInit rtcInit = new RTCDataChannelInit();
    rtcInit.ordered = init.ordered;
    return new DataChannel(pc.createDataChannel(label, rtcInit));
  }

  /**
   * The constraints argument is ignored and default webrtc-java options are used, unlike Android,
   * which applies the constraints; createAnswer does the same.
   */
  public void createOffer(SdpObserver observer, MediaConstraints constraints) {
    if (closed) observer.onCreateFailure("closed");
    else pc.createOffer(new RTCOfferOptions(), created(observer));
  }

  public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
    if (closed) observer.onCreateFailure("closed");
    else pc.createAnswer(new RTCAnswerOptions(), created(observer));
  }

  public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
    if (closed) observer.onSetFailure("closed");
    else pc.setLocalDescription(toRtc(sdp), set(observer, false));
  }

  public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
    if (closed) observer.onSetFailure("closed");
    else pc.setRemoteDescription(toRtc(sdp), set(observer, true));
  }

  /**
   * A queued candidate gives true, unlike Android, which returns false for a candidate added
   * before the remote description is set.
   */
  public boolean addIceCandidate(IceCandidate candidate) {
    RTCIceCandidate c = new RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
    // The lock is never held across a native call: those wait for the signaling thread.
    synchronized (pendingCandidates) {
      if (closed) return false;
      if (!haveRemoteDescription) return pendingCandidates.add(c);
    }
    pc.addIceCandidate(c);
    return true;
  }

  public void close() {
    synchronized (pendingCandidates) {
      if (closed) return;
      closed = true;
    }
    pc.close();
  }

  private void remoteDescriptionSet() {
    List<RTCIceCandidate> queued;
    synchronized (pendingCandidates) {
      haveRemoteDescription = true;
      queued = new ArrayList<>(pendingCandidates);
      pendingCandidates.clear();
    }
    for (RTCIceCandidate c : queued) if (!closed) pc.addIceCandidate(c);
  }

  private static RTCSessionDescription toRtc(SessionDescription sdp) {
    return new RTCSessionDescription(RTCSdpType.valueOf(sdp.type.name()), sdp.description);
  }

  private static CreateSessionDescriptionObserver created(SdpObserver observer) {
    return new CreateSessionDescriptionObserver() {
      @Override public void onSuccess(RTCSessionDescription d) {
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.valueOf(d.sdpType.name()), d.sdp));
      }

      @Override public void onFailure(String error) {
        observer.onCreateFailure(error);
      }
    };
  }

  private SetSessionDescriptionObserver set(SdpObserver observer, boolean remote) {
    return new SetSessionDescriptionObserver() {
      @Override public void onSuccess() {
        if (remote) remoteDescriptionSet();
        observer.onSetSuccess();
      }

      @Override public void onFailure(String error) {
        observer.onSetFailure(error);
      }
    };
  }
}
