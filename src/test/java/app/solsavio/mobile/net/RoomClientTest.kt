/*
 * Tests the guest side of a room over RoomPair's in-memory sockets. Each test starts with the
 * room's own tick stopped and Bob already joined. The first test ticks the room by hand to make
 * Bob's ClockSync ready and checks that control frames are stamped. The second closes Bob's socket
 * and runs the main looper so the reconnector rejoins, then replaces the reconnector with one that
 * always fails.
 */
package app.solsavio.mobile.net

import android.os.Looper.getMainLooper
import app.solsavio.mobile.protocol.nowMs
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** RoomClient's side of a room: pings, stamped control frames, and the re-handshake after a drop. */
@RunWith(RobolectricTestRunner::class)
class RoomClientTest {
    private val room = openRoom()
    private val bob = Guest(room, "Bob").also { it.join() }

    @After fun close() = room.stop()

    @Test fun pingsFeedTheClockAndControlIsStamped() {
        assertFalse(bob.client.clock.ready)
        // Only after three ticks is the clock ready.
        room.tick(3)
        assertTrue(bob.client.clock.ready)
        // Both ends read the same Robolectric clock, so the offset comes out exactly zero.
        assertEquals(0.0, bob.client.clock.offset, 1e-9)
        // Time is frozen, so recvAt equals nowMs exactly.
        assertEquals(nowMs(), bob.control.getLong("recvAt"))
    }

    @Test fun aDroppedLinkRehandshakesOrGivesUp() {
        var reconnecting = 0
        var back: JSONObject? = null
        bob.client.onReconnecting = { reconnecting++ }
        bob.client.onReconnected = { back = it }
        bob.end.close()
        // Closing the link removes Bob from the room at once, before any reconnect.
        assertEquals(listOf("Alice"), names(room.roster()))
        // 400 ms of looper time lets the reconnector run. Its welcome carries Bob's id, and the
        // roster has him again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(1, reconnecting)
        assertEquals(bob.client.selfId, back?.getString("id"))
        assertEquals(listOf("Alice", "Bob"), names(room.roster()))
        // A successful rejoin reports no close.
        assertNull(bob.closed)
        // When every attempt fails, the drop is reported as a remote close.
        bob.client.reconnector = { throw Exception("offline") }
        bob.end.close()
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3800))
        // false to null is a remote close with no reason.
        assertEquals(false to null, bob.closed)
    }
}
