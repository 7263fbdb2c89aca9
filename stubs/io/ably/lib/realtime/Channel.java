// Stand-in for io.ably.lib.realtime.Channel (Ably's realtime service, which can't be had here):
// a named channel whose presence is kept within this process.
package io.ably.lib.realtime;

public class Channel {
  public final String name;
  public final Presence presence;

  Channel(String name, String clientId) {
    this.name = name;
    this.presence = new Presence(name, clientId);
  }
}
