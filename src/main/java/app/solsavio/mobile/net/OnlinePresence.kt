package app.solsavio.mobile.net

import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.Channel
import io.ably.lib.realtime.CompletionListener
import io.ably.lib.types.AblyException
import io.ably.lib.types.ClientOptions
import io.ably.lib.types.ErrorInfo
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val ABLY_API_KEY = "YOUR_ABLY_API_KEY"
private const val CHANNEL_NAME = "presence:cnor-online"
private const val RECOUNT_INTERVAL_MS = 45_000L

/**
 * Shared "online now" counter. Every connected client enters one common Ably
 * presence channel, and the number of present members is reported. A periodic
 * recount runs alongside the presence subscription.
 */
class OnlinePresence(private val scope: CoroutineScope) {

    private var client: AblyRealtime? = null
    private var channel: Channel? = null
    private var recountLoop: Job? = null
    private var setup: Job? = null

    /** Fired on the main thread with the current member count. */
    private var onChange: ((Int) -> Unit)? = null

    fun start(onChange: (Int) -> Unit) {
        this.onChange = onChange
        setup = scope.launch(Dispatchers.IO) {
            try {
                val c = AblyRealtime(ClientOptions(ABLY_API_KEY).apply {
                    // Presence entry needs a client id, and a fresh random one makes each start a
                    // separate member.
                    clientId = UUID.randomUUID().toString()
                    // don't receive our own messages back
                    echoMessages = false
                })
                client = c
                val ch = c.channels.get(CHANNEL_NAME)
                channel = ch
                // Any presence event triggers a full recount instead of adjusting a running total.
                ch.presence.subscribe { recount() }
                // join without payload; only the member count is read
                ch.presence.enter(null, object : CompletionListener {
                    override fun onSuccess() {}
                    override fun onError(reason: ErrorInfo?) {}
                })
                // Enter completes asynchronously, so this first count may not include this client
                // yet.
                recount()
                // A stop() that came while this ran may have found nothing yet to leave or close.
                if (!isActive) stop()
            } catch (e: AblyException) {
                // no presence; no count is reported
            }
        }

        // periodic recount every RECOUNT_INTERVAL_MS
        recountLoop = scope.launch {
            // This runs from the start regardless of setup. recount() does nothing while channel
            // is null, so a failed setup reports no count.
            while (true) {
                delay(RECOUNT_INTERVAL_MS)
                recount()
            }
        }
    }

    private fun recount() {
        val ch = channel ?: return
        scope.launch(Dispatchers.IO) {
            try {
                // get() may block, which is why recounts run on the IO dispatcher.
                val count = ch.presence.get().size
                withContext(Dispatchers.Main) {
                    onChange?.invoke(count)
                }
            } catch (e: AblyException) { /* keep last */ }
        }
    }

    fun stop() {
        // Clearing the callback first means recounts still in flight deliver nothing after stop.
        recountLoop?.cancel(); recountLoop = null
        setup?.cancel()
        onChange = null
        try { channel?.presence?.leave(object : CompletionListener {
            override fun onSuccess() {}
            override fun onError(reason: ErrorInfo?) {}
        }) } catch (e: Exception) {}
        channel = null
        try { client?.close() } catch (e: Exception) {}
        client = null
    }
}
