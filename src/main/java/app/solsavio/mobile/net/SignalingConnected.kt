/*
 * Marker object that SignalingClient.connect returns once the socket has opened.
 */
package app.solsavio.mobile.net

object SignalingConnected
