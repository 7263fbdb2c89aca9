package app.solsavio.mobile.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Re-validates the gate while the app is open on a background schedule:
 * every 20 min when healthy; every 8 s while the network is unreachable,
 * so a blip clears in seconds instead of minutes. [onResult] runs on the
 * coroutine scope's thread.
 */
class GateLoop(
    private val scope: CoroutineScope,
    private val currentVersion: String,
    private val onResult: (GateResult) -> Unit,
) {
    private var job: Job? = null

    fun start() {
        run()
    }

    /** Immediate re-check, restarting the schedule. */
    fun retryNow() {
        run()
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private fun run() {
        // Cancelling first keeps one loop alive, so retryNow resets the 20-minute wait rather than
        // adding a parallel checker.
        job?.cancel()
        job = scope.launch {
            while (true) {
                // The first check runs immediately on start, before any delay.
                val result = checkGate(currentVersion)
                onResult(result)
                // OFFLINE retries after 8 s; every other reason waits 20 × 60 × 1000 = 1,200,000
                // ms.
                delay(if (result.reason == GateReason.OFFLINE) RETRY_INTERVAL_MS else CHECK_INTERVAL_MS)
            }
        }
    }
}
