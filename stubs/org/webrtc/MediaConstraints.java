// Stand-in for org.webrtc.MediaConstraints of Android's WebRTC build: the callers pass no constraint,
// so it holds none.
package org.webrtc;

public class MediaConstraints {
}
