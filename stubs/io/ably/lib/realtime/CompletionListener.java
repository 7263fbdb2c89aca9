// Stand-in for io.ably.lib.realtime.CompletionListener (Ably's realtime service, which can't be had
// here): told when a presence enter or leave is done.
package io.ably.lib.realtime;

import io.ably.lib.types.ErrorInfo;

public interface CompletionListener {
  void onSuccess();

  void onError(ErrorInfo reason);
}
