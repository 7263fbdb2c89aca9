// Stand-in for org.webrtc.SdpObserver of Android's WebRTC build: PeerConnection reports webrtc-java's
// offer, answer and description results through it.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
