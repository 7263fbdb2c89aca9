/*
 * Tests hosting, joining and reconnecting rooms. MainActivity's own RoomViewModel is driven
 * through its screens, while the other side is an extra RoomViewModel built on the same
 * application. Waits go through `until`, which also advances the main looper clock that the room
 * timers use. Every extra view model is kept in `others`, so the @After step leaves each room the
 * test opened. Two tests reach into the server's private fields by reflection to drop sockets or
 * refuse connections.
 */
package app.solsavio.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper.getMainLooper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import app.solsavio.mobile.net.RoomRules
import app.solsavio.mobile.ui.JoinState
import app.solsavio.mobile.ui.RoomViewModel
import cnor.stubs.StandInServer
import java.time.Duration
import okhttp3.WebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Jobs 4, 5 and 9: host a room, join it, come back after a drop. One side goes through the app's
 * screens, the other is a second RoomViewModel; both run over the stand-in relay and real
 * DataChannels.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w412dp-h915dp")
class HostJoinJobTest {
    /**
     * The rules apply in order: server first, then the English locale, then the activity launch.
     */
    @get:Rule(order = 0) val server = StandIn.rule()
    @get:Rule(order = 1) val english = englishUi()
    @get:Rule(order = 2) val app = createAndroidComposeRule<MainActivity>()

    /**
     * Each extra view model created by the tests is kept here, so that `leave` can close its room.
     */
    private val others = ArrayList<RoomViewModel>()
    /**
     * The activity-scoped instance, which is the same object on every read as long as the activity
     * lives.
     */
    private val ui get() = ViewModelProvider(app.activity)[RoomViewModel::class.java]
    private val clipboard get() = app.activity.getSystemService(ClipboardManager::class.java)!!

    /**
     * Both the extra view models and the activity's own one leave their rooms, so no room outlives
     * the test.
     */
    @After fun leave() = (others + ui).forEach { it.leaveRoom() }

    /** Steps the app and the main looper's clock, which the room's own timers run on, until [check] holds. */
    private fun until(what: String, check: () -> Boolean) = app.awaitRoom(what, check = check)

    private fun untilShown(text: String) = until("'$text' shown") { app.shows(text) }

    /**
     * The i-th text field in tree order. On the join form, 0 is the code and 1 is the password.
     */
    private fun field(i: Int) = app.onAllNodes(hasSetTextAction())[i]

    /** A room hosted by a second RoomViewModel, as another phone would. */
    private fun hostedRoom(password: String): Pair<RoomViewModel, String> {
        // Added to `others` before hosting, so the room is left even if the wait below fails.
        val alice = RoomViewModel(app.activity.application).also { others += it }
        alice.host("Movie night", "Alice", password)
        until("the room to open") { alice.room() != null }
        // The host's code, which the joiners type or paste.
        return alice to alice.room()!!.roomCode!!
    }

    private fun openJoinForm() {
        app.await("Join a room")
        app.onNodeWithText("Join a room").performClick()
        app.await("Room code")
    }

    private fun names(vm: RoomViewModel) = vm.room()!!.roster.map { it.name }

    /** The stand-in relay's room of [code]: its host socket and its guests' sockets by peerId. */
    private fun <T> relayRoom(code: String, use: (host: WebSocket, guests: Map<*, *>) -> T): T = synchronized(StandIn.server) {
        val room = StandInServer::class.java.getDeclaredField("rooms").apply { isAccessible = true }
            .get(StandIn.server).let { (it as Map<*, *>)[code]!! }
        fun field(name: String) = room.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(room)
        use(field("host") as WebSocket, field("guests") as Map<*, *>)
    }

    @Test
    fun hostARoomFromTheForm() {
        app.await("Start a room")
        app.onNodeWithText("Start a room").performClick()
        app.await("Room rules")
        // A blank name opens nothing.
        field(0).performTextInput("   ")
        // With only spaces as the name, Create must leave the state Idle. Step once so any
        // reaction has run before the check.
        app.onNodeWithText("Create").performClick()
        app.step()
        assertEquals(JoinState.Idle, ui.state.value)
        // Text input appends, so the spaces are cleared before the real name is typed.
        field(0).performTextClearance()
        field(0).performTextInput("Movie night")
        field(1).performTextInput("pw")
        // The fourth switch. After it, the rules a guest receives must equal
        // RoomRules(followSlowest = true).
        app.onAllNodes(isToggleable())[3].performClick()  // Nobody watches ahead
        app.onNodeWithText("Create").performClick()
        until("the room") { ui.room() != null }
        val code = ui.room()!!.roomCode!!
        untilShown(code)
        untilShown("Room \"Movie night\" is open")
        app.onNodeWithContentDescription("Copy room code").performClick()
        // The copied invite is the code and the password joined by a colon, the same form the
        // Paste button splits later.
        assertEquals("$code:pw", clipboard.primaryClip!!.getItemAt(0).text)

        val bob = RoomViewModel(app.activity.application).also { others += it }
        bob.join(code, "Bob", "pw")
        until("Bob in the room") { bob.room() != null }
        assertEquals("Movie night", bob.room()!!.roomName)
        assertEquals(RoomRules(followSlowest = true), bob.room()!!.rules)
        untilShown("Bob joined")
        // The host, with the default name, comes first in the roster, then the guest.
        until("Bob in the roster") { names(ui) == listOf("Viewer", "Bob") }
    }

    @Test
    fun joinByCodeAfterAnUnknownCodeAndAWrongPassword() {
        val (alice, code) = hostedRoom("pw")
        openJoinForm()
        // No host for this code: an error, and the form stays.
        field(0).performTextInput("no-host 1")
        // Typing "no-host 1" must show "NOHOST1", so the form uppercases the input and drops
        // spaces and hyphens before using it.
        untilShown("NOHOST1")
        app.onNodeWithText("Join").performClick()
        // With no host behind that code, the join ends in this error while the form stays open.
        untilShown("RTC_CONNECT_TIMEOUT")
        // The code typed in lower case, a wrong password: the server's reason shows.
        field(0).performTextClearance()
        field(0).performTextInput(code.lowercase())
        field(1).performTextInput("nope")
        // The lowercase code shows uppercased, matching the room's code.
        untilShown(code)
        app.onNodeWithText("Join").performClick()
        untilShown("Wrong password. Try again.")
        // After the backoff, CODE:password pasted fills both fields.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        field(0).performTextClearance()
        // Pasting "CODE:pw" fills both fields, so the join that follows uses the correct password.
        clipboard.setPrimaryClip(ClipData.newPlainText("invite", "$code:pw"))
        app.onNodeWithText("Paste").performClick()
        app.onNodeWithText("Join").performClick()
        until("the room") { ui.room() != null }
        untilShown("Movie night")
        assertTrue(app.shows("Alice"))
        // The host's roster shows the guest once, under the default name.
        until("the guest in the host's roster") { names(alice) == listOf("Alice", "Viewer") }
    }

    @Test
    fun aDroppedGuestReconnectsAndKeepsItsChat() {
        // An empty password lets the guest join by code alone.
        val (alice, code) = hostedRoom("")
        openJoinForm()
        field(0).performTextInput(code)
        app.onNodeWithText("Join").performClick()
        until("the room") { ui.room() != null }
        alice.sendChat("before the drop")
        untilShown("before the drop")
        // The relay drops the guest's connection.
        relayRoom(code) { _, guests -> (guests.values.single() as WebSocket).close(1000, "gone") }
        untilShown("trying to reconnect")
        until("the guest back") { !app.shows("trying to reconnect") }
        // Chat received before the drop is still shown after reconnecting.
        assertTrue(app.shows("before the drop"))
        alice.sendChat("after the drop")
        untilShown("after the drop")
        // The roster must not list the reconnected guest twice.
        until("one guest in the roster") { names(alice) == listOf("Alice", "Viewer") }
    }

    @Test
    fun aHostWhoseRelayIsGoneReturnsHome() {
        app.await("Start a room")
        app.onNodeWithText("Start a room").performClick()
        app.await("Room rules")
        field(0).performTextInput("Late show")
        app.onNodeWithText("Create").performClick()
        until("the room") { ui.room() != null }
        val code = ui.room()!!.roomCode!!
        untilShown(code)
        // The relay closes the host's socket and refuses every connection after it.
        val relay = StandInServer::class.java.getDeclaredField("server").apply { isAccessible = true }
            .get(StandIn.server) as MockWebServer
        val serving = relay.dispatcher
        // Every new request gets 503, so the host's reconnect attempts all fail.
        relay.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(503)
        }
        // The saved dispatcher is put back even when an assertion fails.
        try {
            relayRoom(code) { host, _ -> host.close(1000, "gone") }
            until("back Home") { app.shows("Start a room") }
            // The lost relay leaves the host back Home, with the state naming the reason.
            assertEquals(JoinState.Failed("connection_lost"), ui.state.value)
        } finally {
            relay.dispatcher = serving
        }
    }
}
