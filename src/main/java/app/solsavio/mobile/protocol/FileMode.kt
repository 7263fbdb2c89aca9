package app.solsavio.mobile.protocol

// FileMode — how the movie reaches each viewer.
object FileMode {
    /**
     * Sent as plain strings, so every device must spell them identically.
     */
    const val LOCAL = "local" // each viewer plays their own copy
    const val STREAM = "stream" // the host streams the file
}
