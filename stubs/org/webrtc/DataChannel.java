// Stand-in for org.webrtc.DataChannel of Android's WebRTC build: hands on to webrtc-java's
// RTCDataChannel, a real SCTP data channel.
package org.webrtc;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import java.nio.ByteBuffer;

public class DataChannel {
  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  /**
   * Carries only the ordered flag, unlike Android's Init, which also has maxRetransmits,
   * maxRetransmitTimeMs, protocol, negotiated and id; so unreliable or pre-negotiated channels
   * cannot be asked for through this stub.
   */
  public static class Init {
    public boolean ordered = true;
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  private final RTCDataChannel channel;

  DataChannel(RTCDataChannel channel) {
    this.channel = channel;
  }

  public void registerObserver(Observer observer) {
    channel.registerObserver(new RTCDataChannelObserver() {
      @Override public void onBufferedAmountChange(long previousAmount) {
        observer.onBufferedAmountChange(previousAmount);
      }

      @Override public void onStateChange() {
        observer.onStateChange();
      }

      @Override public void onMessage(RTCDataChannelBuffer buffer) {
        observer.onMessage(new Buffer(buffer.data, buffer.binary));
      }
    });
  }

  public State state() {
    return State.valueOf(channel.getState().name());
  }

  public boolean send(Buffer buffer) {
    try {
      channel.send(new RTCDataChannelBuffer(buffer.data, buffer.binary));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public void close() {
    channel.close();
  }
}
