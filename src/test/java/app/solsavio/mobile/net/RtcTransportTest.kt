package app.solsavio.mobile.net

import android.content.Context
import android.os.Looper.getMainLooper
import androidx.test.core.app.ApplicationProvider
import app.solsavio.mobile.StandIn
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The two WebRTC transports as the app joins them, over the stand-in relay: RoomServer behind the
 *  host's, RoomClient on the guest's. */
@RunWith(RobolectricTestRunner::class)
class RtcTransportTest {
    @get:Rule val server = StandIn.rule()

    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val main = CoroutineScope(Dispatchers.Main)
    private val host = RtcHostTransport(ctx)
    private val room = RoomServer()
    private val guest = RtcGuestTransport(ctx)
    private val bob = RoomClient()
    private var welcome: JSONObject? = null
    /** The threads the room's roster went out on, from Bob's hello and from the room's tick. */
    private val rosterThreads = ConcurrentHashMap<Thread, Int>()

    @After fun close() { bob.disconnect(); room.stop(); host.stop() }

    /** Runs the main looper, whose clock the transports' timers use, until [check] holds. */
    private fun until(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!check()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Opens the room as RoomViewModel.host does and starts Bob's join; returns once the relay legs are up. */
    private fun startJoin() {
        var code: String? = null
        host.onPeerSocket = { sock, address -> room.acceptSocket(sock, address) }
        room.onRoster = { rosterThreads.merge(Thread.currentThread(), 1, Int::plus) }
        main.launch { code = host.start(); room.startOnline("Movie", "Alice") }
        until("the room") { code != null }
        main.launch { guest.connect(code!!); welcome = bob.connect(guest, "Bob") }
        shadowOf(getMainLooper()).idle()
    }

    /** The room runs on the main thread alone, so its tick and its peers' frames never overlap. */
    private fun assertTheRoomRanOnMain() {
        val seen = rosterThreads.values.sum()
        until("the room's tick") { rosterThreads.values.sum() > seen + 1 }
        assertEquals(setOf(Thread.currentThread()), rosterThreads.keys)
    }

    private fun guestField(name: String): Any? =
        RtcGuestTransport::class.java.getDeclaredField(name).apply { isAccessible = true }.get(guest)

    @Test fun aGuestWithNoChannelInTimeTalksOverTheRelay() {
        val hostChat = ArrayList<String>()
        val bobChat = ArrayList<String>()
        room.onChat = { hostChat += it.getString("text") }
        bob.onChat = { bobChat += it.getString("text") }
        startJoin()
        // The host's offer and candidates never reach Bob, so no channel opens and the 4 s grace
        // runs out, however fast or slow the machine.
        (guestField("signaling") as SignalingClient).onSignal = {}
        until("the welcome") { welcome != null }
        assertEquals("RELAY", guestField("transport").toString())
        bob.sendChat("hi from Bob")
        room.sendChat("host", "hi from Alice", null)
        until("both lines") { "hi from Bob" in hostChat && "hi from Alice" in bobChat }
        assertTheRoomRanOnMain()
    }

    @Test fun aKickedGuestIsClosedRatherThanMovedToTheRelay() {
        var closed: Pair<Boolean, String?>? = null
        bob.onClosed = { local, reason -> closed = local to reason }
        startJoin()
        until("the welcome") { welcome != null }
        assertTheRoomRanOnMain()
        room.kick(bob.selfId!!)
        until("Bob closed") { closed != null }
        assertEquals(false to "kicked", closed)
    }
}
