/*
 * Singleton SdpObserver whose four callbacks all do nothing; it behaves the same as
 * NoopHostSdpObserver.
 */
package app.solsavio.mobile.net

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal object NoopSdpObserver : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetSuccess() {}
    override fun onSetFailure(error: String?) {}
}
