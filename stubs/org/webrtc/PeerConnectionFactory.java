// Stand-in for org.webrtc.PeerConnectionFactory of Android's WebRTC build, whose natives don't load
// on a JVM: it hands on to webrtc-java (dev.onvoid.webrtc), one native factory for the process.
package org.webrtc;

import android.content.Context;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

public class PeerConnectionFactory {
  private static dev.onvoid.webrtc.PeerConnectionFactory shared;

  private final dev.onvoid.webrtc.PeerConnectionFactory factory;

  private PeerConnectionFactory(dev.onvoid.webrtc.PeerConnectionFactory factory) {
    this.factory = factory;
  }

  /** webrtc-java loads its own native library; the shared factory is made on the first call. */
  public static synchronized void initialize(InitializationOptions options) {
    // The default audio module opens sound devices and aborts a JVM that has none.
    if (shared == null) shared = new dev.onvoid.webrtc.PeerConnectionFactory(new HeadlessAudioDeviceModule());
  }

  public static Builder builder() {
    return new Builder();
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
    return PeerConnection.create(factory, config, observer);
  }

  public static class InitializationOptions {
    public static Builder builder(Context context) {
      return new Builder();
    }

    public static class Builder {
      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    public PeerConnectionFactory createPeerConnectionFactory() {
      synchronized (PeerConnectionFactory.class) {
        if (shared == null) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
        return new PeerConnectionFactory(shared);
      }
    }
  }
}
