/*
 * Exercises RoomServer's rules through RoomClient guests on in-memory links. open starts a room
 * with a password and rules, records it for teardown and collects the host's chat lines. join adds
 * a guest and fails the test if the room refuses. openRoom cancels the room's timer, so each test
 * calls tick and advances the shared Robolectric clock itself. The order of reports, ticks and
 * advances therefore decides what each control frame says.
 */
package app.solsavio.mobile.net

import app.solsavio.mobile.sync.SyncAccuracy
import app.solsavio.mobile.sync.SyncTuning
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The room's rules as RoomServer applies them to guests joined through RoomClient. */
@RunWith(RobolectricTestRunner::class)
class RoomServerTest {
    private val rooms = ArrayList<RoomServer>()
    private val hostChat = ArrayList<JSONObject>()

    private fun open(password: String = "", rules: RoomRules = RoomRules()) =
        openRoom(password, rules).also { rooms += it; it.onChat = { line -> hostChat += line } }

    private fun join(room: RoomServer, name: String) = Guest(room, name).also { it.join().getOrThrow() }

    @After fun close() = rooms.forEach { it.stop() }

    @Test fun helloGetsWelcomeAndAUniqueName() {
        val room = open()
        val bob = Guest(room, "Bob")
        val welcome = bob.join().getOrThrow()
        assertEquals("Movie", welcome.getString("roomName"))
        assertEquals("Alice", welcome.getString("hostName"))
        assertEquals(bob.client.selfId, welcome.getString("id"))
        // The welcome carries the chat history, whose first line is the room-opened notice.
        assertEquals("roomOpenOnline", welcome.getJSONArray("chat").getJSONObject(0).getString("code"))
        assertEquals("Bob joined", hostChat.last().getString("text"))
        // Names clash without regard to case, the host's too; a blank name becomes Guest.
        join(room, "alice"); join(room, "BOB"); join(room, "  ")
        // Bob's roster lists the host first, then guests in join order.
        assertEquals(listOf("Alice", "Bob", "alice (2)", "BOB (2)", "Guest"), names(bob.roster))
        // Another protocol version is refused.
        val got = ArrayList<String>()
        // A raw link lets the test send its own hello. The server answers with one refusal frame
        // and closes the link.
        val old = room.link("webrtc:old") { got += it }
        old.send(JSONObject().put("t", "hello").put("version", 1).put("name", "Old").toString())
        assertEquals("version-mismatch", JSONObject(got.single()).getString("reason"))
        assertFalse(old.isOpen)
    }

    @Test fun wrongPasswordIsDeniedAndBacksOff() {
        val room = open("pw")
        val eve = Guest(room, "Eve")
        // The refusal reason is the join's exception message, and it also reaches onClosed as a
        // remote close with no reason.
        assertEquals("bad-password", eve.join("nope").exceptionOrNull()?.message)
        assertEquals(false to null, eve.closed)
        // Until the backoff lapses (1 s after one failure) even the right password is refused.
        assertEquals("bad-password", Guest(room, "Bob").join("pw").exceptionOrNull()?.message)
        // 1000 ms is exactly the backoff after one failure, so the next try succeeds.
        advance(1000)
        assertTrue(Guest(room, "Bob").join("pw").isSuccess)
    }

    @Test fun requireReadyHoldsPlayUntilEveryoneIsReady() {
        val room = open(rules = RoomRules(requireReady = true, pauseOnBuffer = false))
        val bob = join(room, "Bob")
        // With the host marked ready, only Bob is not ready.
        room.setReady("host", true)
        bob.client.requestPlay(5.0)
        // The play is held, and the guest is told why in chat.
        assertEquals("waitingReady", bob.chat.last().getString("code"))
        room.tick()
        assertEquals("notReady", bob.control.getString("waitReason"))
        bob.client.setReady(true)
        room.tick()
        // Everyone is ready now, yet this tick still sends paused. Play starts on the next tick
        // and is announced as autoResumed.
        assertTrue(bob.control.getBoolean("paused"))
        room.tick()
        assertFalse(bob.control.getBoolean("paused"))
        assertEquals("autoResumed", hostChat.last().getString("code"))
    }

    @Test fun aStallPausesTheRoomHoldsThenResumes() {
        val room = open(rules = RoomRules(requireReady = false, pauseOnBuffer = true))
        val bob = join(room, "Bob")
        // Both ends report paused at 0 before the play, so the room has a state for each.
        room.reportLocal(state(0.0, paused = true))
        bob.report(0.0, paused = true)
        room.requestPlay("host", 0.0)
        assertFalse(bob.control.getBoolean("paused"))
        bob.report(0.0, stalled = true)
        room.tick()
        // The first tick after the stall still sends playing. The pause comes on the second.
        assertFalse(bob.control.getBoolean("paused"))
        room.tick()
        assertTrue(bob.control.getBoolean("paused"))
        assertEquals("pausedBuffering", hostChat.last().getString("code"))
        // Unstalled, Bob is still held for 3 s after his first stall.
        bob.report(0.0, paused = true)
        room.tick(2)
        assertEquals("buffering", bob.control.getString("waitReason"))
        // Past the 3 s hold, a fresh report and two ticks resume play.
        advance(3000)
        bob.report(0.0, paused = true)
        room.tick(2)
        assertFalse(bob.control.getBoolean("paused"))
    }

    @Test fun hostOnlyControlAndSettingsReachGuests() {
        val room = open(rules = RoomRules(everyoneControls = false, requireReady = false, pauseOnBuffer = false))
        val bob = join(room, "Bob")
        // With host-only control, a guest's play is ignored and the room stays paused.
        bob.client.requestPlay(3.0)
        assertTrue(bob.control.getBoolean("paused"))
        room.requestPlay("host", 3.0)
        assertFalse(bob.control.getBoolean("paused"))
        // setBy carries the host's display name, not the "host" id.
        assertEquals("Alice", bob.control.getString("setBy"))
        val everyone = RoomRules(everyoneControls = true, requireReady = false, pauseOnBuffer = false)
        // Assigning rules pushes them to guests at once; Bob's copy reads back equal.
        room.rules = everyone
        assertEquals(everyone, RoomRules.fromJson(bob.rules.last()))
        bob.client.requestPause(4.0)
        assertTrue(bob.control.getBoolean("paused"))
        assertEquals(4.0, bob.control.getDouble("time"), 1e-9)
        // The chat line formats 4.0 s as minutes and seconds.
        assertEquals("Bob paused at 0:04", hostChat.last().getString("text"))
        // toTuning(100) is the slider's top end. Assigning the tuning also reaches guests.
        val tight = SyncAccuracy.toTuning(100)
        room.tuning = tight
        assertEquals(tight, SyncTuning.fromJson(bob.tunings.last()))
    }

    @Test fun aSeekPausesUntilEveryoneLandsOnIt() {
        val room = open(rules = RoomRules(requireReady = false, pauseOnBuffer = true))
        val bob = join(room, "Bob")
        room.reportLocal(state(0.0, paused = true))
        bob.report(0.0, paused = true)
        room.requestPlay("host", 0.0)
        bob.client.requestSeek(30.0)
        assertTrue(bob.control.getBoolean("paused"))
        // A guest's seek pauses everyone, raises seekNonce to 1 and is announced with its target.
        assertEquals(1, bob.control.getInt("seekNonce"))
        assertEquals("Bob jumped to 0:30", hostChat.last().getString("text"))
        room.tick(2)
        assertEquals("seeking", bob.control.getString("waitReason"))
        // Landed means the new nonce and, while paused, within 0.5 s of the target.
        room.reportLocal(state(30.0, paused = true, nonce = 1))
        // 29.2 is 0.8 s from 30, outside the 0.5 s band, so the room keeps waiting.
        bob.report(29.2, paused = true, nonce = 1)
        room.tick(2)
        assertEquals("seeking", bob.control.getString("waitReason"))
        // 29.8 is within 0.5 s of 30 and carries the new nonce, so the next ticks resume play.
        bob.report(29.8, paused = true, nonce = 1)
        room.tick(2)
        assertFalse(bob.control.getBoolean("paused"))
    }

    @Test fun followSlowestPullsTheRoomBackOncePerSecond() {
        val room = open(rules = RoomRules(requireReady = false, pauseOnBuffer = false, followSlowest = true))
        val bob = join(room, "Bob")
        room.requestPlay("host", 10.0)
        advance(1000)
        bob.report(9.0)
        room.tick()
        // Bob is 2 s behind: the room gives up 5% of the elapsed second.
        assertEquals(10.95, bob.control.getDouble("time"), 1e-9)
        advance(500)
        bob.report(9.5)
        room.tick()
        // 10.95 + 0.5 = 11.45, so no pull was applied. Bob is still behind, but only 500 ms have
        // passed since the last pull.
        assertEquals(11.45, bob.control.getDouble("time"), 1e-9)
    }

    @Test fun departuresKicksAndBans() {
        val room = open(rules = RoomRules(requireReady = false, pauseOnBuffer = false))
        val bob = join(room, "Bob"); val carl = join(room, "Carl"); val dan = join(room, "Dan")
        room.requestPlay("host", 0.0)
        carl.client.disconnect()
        assertEquals("Carl left", hostChat.last().getString("text"))
        // Carl leaving mid-play pauses the room for the others.
        assertTrue(bob.control.getBoolean("paused"))
        // The host cannot be kicked.
        assertFalse(room.kick("host"))
        // Play resumes here, so Dan's pause below comes from Bob's kick, not from Carl's
        // departure.
        room.requestPlay("host", null)
        assertTrue(room.kick(bob.client.selfId!!))
        // A kick reaches the guest as a remote close with reason kicked.
        assertEquals(false to "kicked", bob.closed)
        assertTrue(dan.control.getBoolean("paused"))
        assertTrue(room.kick(dan.client.selfId!!, ban = true))
        assertEquals(false to "banned", dan.closed)
        assertEquals(listOf("Alice"), names(room.roster()))
        // The banned address is turned away at once.
        val got = ArrayList<String>()
        // A new link from Dan's address gets one refusal frame and is closed without any hello
        // being sent.
        val again = room.link(dan.address) { got += it }
        assertEquals("banned", JSONObject(got.single()).getString("reason"))
        assertFalse(again.isOpen)
        // The host leaving closes the room for its guests.
        val left = listOf(join(room, "Eve"), join(room, "Fay"))
        room.stop()
        // stop closes every remaining guest with host_left.
        assertEquals(List(2) { false to "host_left" }, left.map { it.closed })
    }

    @Test fun chatRepliesReactionsAndBlasts() {
        val room = open()
        val bob = join(room, "Bob"); val carl = join(room, "Carl")
        // The text is trimmed. Carl gets it with the sender's name, and the host's chat gets the
        // same text.
        bob.client.sendChat("  hi  ")
        val line = carl.chat.last()
        assertEquals("Bob" to "hi", line.getString("from") to line.getString("text"))
        assertEquals("hi", hostChat.last().getString("text"))
        // Whitespace-only text sends nothing, so Carl's last line is unchanged.
        bob.client.sendChat("   ")
        assertEquals(line, carl.chat.last())
        // A reply refers to a line by its at stamp and sender. The delivered reply quotes the
        // original text.
        val ref = JSONObject().put("at", line.getLong("at")).put("from", "Bob")
        carl.client.sendChat("yo", ref)
        assertEquals("hi", bob.chat.last().getJSONObject("reply").getString("text"))
        // A reaction toggles per name; a non-emoji is refused.
        bob.client.sendReaction(ref, "🔥")
        room.react("host", ref, "🔥")
        // Names are listed in the order they reacted.
        assertEquals("[\"Bob\",\"Alice\"]", carl.reactions.last().getJSONObject("reactions").getJSONArray("🔥").toString())
        bob.client.sendReaction(ref, "🔥")
        // Bob sending the same emoji again removes his name.
        assertEquals("[\"Alice\"]", carl.reactions.last().getJSONObject("reactions").getJSONArray("🔥").toString())
        bob.client.sendReaction(ref, "x")
        // Three updates: Bob's two toggles and the host's reaction. The x reaction added none.
        assertEquals(3, carl.reactions.size)
        // Blasts: an emoji goes out, one within 110 ms of the last or a non-emoji does not.
        bob.client.sendBlast("🎉")
        bob.client.sendBlast("🎉")
        advance(200)
        bob.client.sendBlast("hey")
        // The second 🎉 came with no time advanced, so within 110 ms, and was dropped. "hey" came
        // later but is not an emoji.
        assertEquals(listOf("🎉"), carl.blasts.map { it.getString("emoji") })
    }
}
