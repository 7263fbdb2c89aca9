// Stand-in for io.ably.lib.types.ClientOptions (Ably's realtime service, which can't be had here):
// the key is kept but never checked.
package io.ably.lib.types;

public class ClientOptions {
  public String key;
  public String clientId;
  public boolean echoMessages = true;

  public ClientOptions(String key) {
    this.key = key;
  }
}
