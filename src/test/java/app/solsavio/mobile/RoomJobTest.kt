package app.solsavio.mobile

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import app.solsavio.mobile.net.RoomRules
import app.solsavio.mobile.sync.SyncAccuracy
import app.solsavio.mobile.ui.JoinState
import app.solsavio.mobile.ui.RoomViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 6 and 8: the room's social side and the host's room settings. The host is driven through
 *  MainActivity's UI, each guest is a second RoomViewModel; both over the stand-in relay and real
 *  DataChannels. A tall screen gives the chat list room to show. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class RoomJobTest {
    @get:Rule(order = 0) val server = StandIn.rule()
    @get:Rule(order = 1) val english = englishUi()
    @get:Rule(order = 2) val app = createAndroidComposeRule<MainActivity>()

    private val guests = ArrayList<RoomViewModel>()
    private val ui get() = ViewModelProvider(app.activity)[RoomViewModel::class.java]

    @After fun leave() {
        guests.forEach { it.leaveRoom() }
        ui.leaveRoom()
    }

    /** Home -> Start a room -> Create; returns the invite code. The host is "Viewer" (default name). */
    private fun hostRoom(): String {
        shown("Start a room")
        app.onNodeWithText("Start a room").performClick()
        shown("Room rules")
        app.onAllNodes(hasSetTextAction())[0].performTextInput("Movie night")
        app.onNodeWithText("Create").performClick()
        until("the room") { ui.room() != null }
        return ui.room()!!.roomCode!!
    }

    private fun guest(code: String, name: String) = RoomViewModel(app.activity.application).also {
        guests += it
        it.join(code, name, "")
        until("$name in") { it.room() != null }
    }

    /** Steps the app and the main looper's clock, which the room's own timers run on, until [check] holds. */
    private fun until(what: String, check: () -> Boolean) = app.awaitRoom(what, check = check)

    private fun shown(text: String) = until("'$text' shown") { app.shows(text) }

    private fun say(text: String) {
        app.onNode(hasSetTextAction()).performTextInput(text)
        app.onNodeWithContentDescription("Send").performClick()
        app.step()
    }

    private fun exactly(text: String) = app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun RoomViewModel.line(text: String) = room()?.chat?.firstOrNull { it.text == text }

    @Test
    fun chatRepliesReactionsBlastsReadyRosterAndKick() {
        val code = hostRoom()
        val bob = guest(code, "Bob")
        shown("Bob joined")
        until("Bob's roster and his own join line") {
            bob.room()!!.roster.map { it.name } == listOf("Viewer", "Bob") && bob.room()!!.chat.any { it.code == "joined" }
        }

        // Chat both ways; a draft of only spaces is not sent, and the next one is trimmed.
        say("   ")
        say("hello Bob")
        until("the host's line at Bob") { bob.line("hello Bob")?.from == "Viewer" }
        assertEquals(listOf("hello Bob"), bob.room()!!.chat.filter { it.kind == "user" }.map { it.text })
        bob.sendChat("hi host")
        shown("hi host")

        // A tap replies to a line; the quote reaches Bob.
        app.onNodeWithText("hi host").performClick()
        shown("Write a reply...")
        say("welcome")
        until("the reply at Bob") { bob.line("welcome")?.reply?.text == "hi host" }
        assertEquals("Bob", bob.line("welcome")!!.reply!!.from)

        // Reactions toggle per name: long press -> sheet -> emoji, Bob adds his, the host's chip takes it back.
        app.onAllNodesWithText("hi host")[0].performTouchInput { longClick() }
        shown("React")
        app.onNodeWithText("🔥").performClick()
        until("the host's reaction at Bob") { bob.line("hi host")!!.reactions["🔥"] == listOf("Viewer") }
        bob.react(bob.line("hi host")!!, "🔥")
        until("two on the host's chip") { exactly("2") }
        app.onNodeWithText("🔥").performClick()
        until("the host's reaction gone") { bob.line("hi host")!!.reactions["🔥"] == listOf("Bob") }

        // Blasts: a word is no emoji and is refused, the emoji rises on the host's screen.
        bob.blast("ok")
        bob.blast("🎉")
        until("Bob's blast") { ui.room()!!.blasts.isNotEmpty() }
        assertEquals(listOf("🎉" to "Bob"), ui.room()!!.blasts.map { it.emoji to it.from })
        shown("🎉")

        // Joins and leaves show as system lines on both sides.
        val cy = guest(code, "Cy")
        shown("Cy joined")
        cy.leaveRoom()
        shown("Cy left")
        until("Cy's lines at Bob") { bob.room()!!.chat.count { it.text.startsWith("Cy ") } == 2 }

        // The ready pill, and the roster with Bob's ready and playing state.
        app.onNodeWithText("I'm ready!").performClick()
        until("the pill on") { exactly("I'm ready") }
        until("the host ready at Bob") { bob.room()!!.roster.first { it.isHost }.ready }
        app.onNodeWithText("Viewers").performClick()
        shown("not ready yet")
        bob.toggleReady()
        until("Bob playing") { bob.reportAndCorrect(0.2, 60.0, false, false, "film.mp4"); exactly("playing") }
        until("Bob's own pill on") { bob.room()!!.selfReady }

        // The host kicks Bob: he is out of the room.
        app.onNodeWithContentDescription("Kick from the room").performClick()
        until("Bob out") { bob.state.value !is JoinState.InRoom }
        assertEquals(JoinState.Failed("kicked"), bob.state.value)
        app.onNodeWithText("Room").performClick()
        shown("Bob was removed from the room")
    }

    @Test
    fun roomSettingsReachTheGuestAtOnceAndLeavingClosesTheRoom() {
        val bob = guest(hostRoom(), "Bob")
        app.onNodeWithContentDescription("Room settings").performClick()
        shown("Sync accuracy")
        app.onAllNodes(isToggleable())[0].performClick()
        until("the rule at Bob") { bob.room()!!.rules == RoomRules(everyoneControls = false) }
        until("the switch off") { runCatching { app.onAllNodes(isToggleable())[0].assertIsOff() }.isSuccess }
        app.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(48f) }
        shown("50%")
        until("the tuning at Bob") { bob.room()!!.tuning == SyncAccuracy.toTuning(50) }
        for (vm in listOf(ui, bob)) assertEquals(SyncAccuracy.toTuning(50), vm.syncEngine!!.tuning)
        app.onNodeWithText("Done").performClick()

        // Leave returns the host Home and closes the room for Bob.
        app.onNodeWithContentDescription("Leave").performClick()
        shown("Start a room")
        until("Bob closed out") { bob.state.value == JoinState.Failed("host_left") }
    }
}
