// Stand-in for io.ably.lib.types.AblyException (Ably's realtime service, which can't be had here):
// the in-process presence never fails, so nothing throws it.
package io.ably.lib.types;

public class AblyException extends Exception {
}
