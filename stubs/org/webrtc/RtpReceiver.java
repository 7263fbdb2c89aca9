// Stand-in for org.webrtc.RtpReceiver of Android's WebRTC build: only named by PeerConnection.Observer;
// no media is negotiated here, so none is ever made.
package org.webrtc;

public class RtpReceiver {
}
