// Stand-in for io.ably.lib.realtime.Presence (Ably's realtime service, which can't be had here):
// the members of each channel are kept within this process; get() returns those that entered and
// have not left, and every subscriber of the channel hears each enter and leave.
package io.ably.lib.realtime;

import io.ably.lib.types.PresenceMessage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Presence {
  public interface PresenceListener {
    void onPresenceMessage(PresenceMessage message);
  }

  /** One member set and one subscriber list per channel name, shared by every client here. */
  private static final class Members {
    final Map<Presence, PresenceMessage> present = new LinkedHashMap<>();
    final List<PresenceListener> listeners = new ArrayList<>();
  }

  private static final Map<String, Members> CHANNELS = new HashMap<>();

  private final String clientId;
  private final Members members;
  private final List<PresenceListener> own = new ArrayList<>();

  Presence(String channelName, String clientId) {
    this.clientId = clientId;
    synchronized (CHANNELS) {
      members = CHANNELS.computeIfAbsent(channelName, k -> new Members());
    }
  }

  public void subscribe(PresenceListener listener) {
    synchronized (members) {
      members.listeners.add(listener);
      own.add(listener);
    }
  }

  public void enter(Object data, CompletionListener listener) {
    PresenceMessage message = new PresenceMessage(PresenceMessage.Action.enter, clientId);
    synchronized (members) {
      members.present.put(this, message);
    }
    tell(message, listener);
  }

  public void leave(CompletionListener listener) {
    PresenceMessage entered;
    synchronized (members) {
      entered = members.present.remove(this);
    }
    PresenceMessage message = entered == null ? null : new PresenceMessage(PresenceMessage.Action.leave, clientId);
    tell(message, listener);
  }

  public PresenceMessage[] get() {
    synchronized (members) {
      return members.present.values().toArray(new PresenceMessage[0]);
    }
  }

  /** The client's connection closed: it leaves and its subscriptions end. */
  void detach() {
    leave(null);
    synchronized (members) {
      members.listeners.removeAll(own);
      own.clear();
    }
  }

  private void tell(PresenceMessage message, CompletionListener listener) {
    if (message != null) {
      List<PresenceListener> listeners;
      synchronized (members) {
        listeners = new ArrayList<>(members.listeners);
      }
      for (PresenceListener l : listeners) l.onPresenceMessage(message);
    }
    if (listener != null) listener.onSuccess();
  }
}
