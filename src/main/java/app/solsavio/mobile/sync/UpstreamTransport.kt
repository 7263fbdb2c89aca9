package app.solsavio.mobile.sync

/**
 * The upstream transport as the sync engine sees it: play, pause and seek
 * requests carrying a playback position in seconds.
 */
interface UpstreamTransport {
    /**
     * Each request carries the position in seconds, not milliseconds.
     */
    fun requestPlay(timeSec: Double)
    fun requestPause(timeSec: Double)
    fun requestSeek(timeSec: Double)
}
