// Stand-in for io.ably.lib.types.ErrorInfo (Ably's realtime service, which can't be had here): the
// in-process presence never fails, so none is ever made.
package io.ably.lib.types;

public class ErrorInfo {
}
