// Stand-in for io.ably.lib.realtime.AblyRealtime (Ably's realtime service, which can't be had here):
// no network and no key check; its channels keep presence within this process.
package io.ably.lib.realtime;

import io.ably.lib.types.ClientOptions;
import java.util.ArrayList;
import java.util.List;

public class AblyRealtime {
  public final Channels channels;

  public AblyRealtime(ClientOptions options) {
    channels = new Channels(options.clientId);
  }

  /** Closing the connection takes this client out of every channel it entered. */
  public void close() {
    channels.close();
  }

  public static class Channels {
    private final String clientId;
    private final List<Channel> opened = new ArrayList<>();

    Channels(String clientId) {
      this.clientId = clientId;
    }

    public synchronized Channel get(String name) {
      for (Channel c : opened) if (c.name.equals(name)) return c;
      Channel c = new Channel(name, clientId);
      opened.add(c);
      return c;
    }

    synchronized void close() {
      for (Channel c : opened) c.presence.detach();
      opened.clear();
    }
  }
}
