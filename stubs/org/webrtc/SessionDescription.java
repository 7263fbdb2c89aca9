// Stand-in for org.webrtc.SessionDescription of Android's WebRTC build: an SDP offer or answer that
// PeerConnection hands to and from webrtc-java.
package org.webrtc;

public class SessionDescription {
  public enum Type { OFFER, ANSWER }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
