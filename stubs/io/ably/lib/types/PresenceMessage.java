// Stand-in for io.ably.lib.types.PresenceMessage (Ably's realtime service, which can't be had here):
// one member's enter or leave on a channel.
package io.ably.lib.types;

public class PresenceMessage {
  public enum Action { enter, leave }

  public final Action action;
  public final String clientId;

  public PresenceMessage(Action action, String clientId) {
    this.action = action;
    this.clientId = clientId;
  }
}
