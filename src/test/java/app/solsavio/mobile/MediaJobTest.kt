package app.solsavio.mobile

import android.os.Looper.getMainLooper
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import app.solsavio.mobile.data.SettingsStore
import app.solsavio.mobile.ui.DEFAULT_BLASTS
import app.solsavio.mobile.ui.JoinState
import app.solsavio.mobile.ui.RoomPlayerState
import app.solsavio.mobile.ui.RoomViewModel
import app.solsavio.mobile.ui.Timeline
import app.solsavio.mobile.ui.rememberRoomPlayer
import app.solsavio.mobile.ui.theme.CNorTheme
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.abs
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 7: a link the host shares plays in the host's and a guest's media3 player; play, pause and
 *  seek from either side reach the other through RoomServer and SyncEngine. The guest is a second
 *  RoomViewModel with the app's own player composed for it. The screen keeps Robolectric's 320 dp
 *  width: a wider one freezes a Dialog holding a text field (robolectric#8460). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h900dp")
class MediaJobTest {
    @get:Rule(order = 0) val server = StandIn.rule()
    @get:Rule(order = 1) val english = englishUi()
    @get:Rule(order = 2) val app = createAndroidComposeRule<MainActivity>()

    private val clip = wav(45)
    private val media = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(clip))
        }
        start()
    }
    private val guest by lazy { RoomViewModel(app.activity.application) }
    private val host get() = ViewModelProvider(app.activity)[RoomViewModel::class.java]
    @After fun leave() {
        guest.leaveRoom()
        host.leaveRoom()
        media.shutdown()
    }

    /** Steps the compose clock and the system clock (players, sync and server read it) together. */
    private fun tick() {
        app.step()
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun until(what: String, check: () -> Boolean) = app.awaitRoom(what, 30_000, check)

    /** Hosts through the UI, joins Bob as a second view model and gives him the app's player. */
    private fun hostAndJoin(rulesOff: List<Int> = emptyList()): () -> RoomPlayerState? {
        until("home") { app.shows("Start a room") }
        app.onNodeWithText("Start a room").performClick()
        until("form") { app.shows("Room rules") }
        app.onAllNodes(hasSetTextAction())[0].performTextInput("Movie night")
        rulesOff.forEach { app.onAllNodes(isToggleable())[it].performSemanticsAction(SemanticsActions.OnClick) }
        app.onNodeWithText("Create").performClick()
        until("the room") { host.room() != null }
        guest.join(host.room()!!.roomCode!!, "Bob", "")
        until("Bob in") { guest.room() != null }
        var player: RoomPlayerState? = null
        app.activity.addContentView(ComposeView(app.activity).apply {
            setContent {
                val r = guest.state.collectAsState().value as? JoinState.InRoom
                player = rememberRoomPlayer(guest, r?.mediaLink, r?.mediaName)
            }
        }, ViewGroup.LayoutParams(1, 1))
        return { player }
    }

    private fun useLink(link: String) {
        app.onNodeWithText("Pick a video").performClick()
        tick()
        app.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(link)
        app.onNodeWithText("Add link").performClick()
    }

    private fun tap(description: String) =
        app.onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.OnClick)

    private fun hostReport() = host.room()!!.roster.first { it.isHost }

    @Test
    fun aSharedLinkPlaysInEveryPlayerAndEitherSideControlsIt() {
        val bob = hostAndJoin()
        useLink("ftp://127.0.0.1/clip.wav")
        repeat(5) { tick() }
        assertTrue(app.shows("Pick a video"))
        assertNull(guest.room()!!.mediaLink)
        val link = media.url("/films/clip.wav").toString()
        useLink(link)
        until("the link in both players") { bob()?.ready == true && app.shows("connected") }
        assertEquals(link to "clip.wav", guest.room()!!.let { it.mediaLink to it.mediaName })
        app.onNodeWithText("I'm ready!").performClick()
        guest.toggleReady()

        // The host plays from the stage; Bob pauses and seeks; the host jumps 30 s from the stage.
        app.onNodeWithContentDescription("Play").performClick()
        until("Bob playing") { bob()!!.playing && bob()!!.timeSec > 0.5 }
        bob()!!.toggle()
        until("the host paused where it got to") { hostReport().let { it.paused && it.time > 0.3 } }
        bob()!!.seek(10.0)
        until("the host at 10 s") { abs(hostReport().time - 10.0) < 0.3 }
        app.onNodeWithContentDescription("Forward 30 seconds").performClick()
        until("Bob at 40 s") { abs(bob()!!.timeSec - 40.0) < 0.3 }

        // Fullscreen: toasts and blasts from Bob, the emoji bar (edits saved), the chat sheet, play.
        // The small test screen stacks the reel over the stage's top icons, so they are pressed
        // through their click action rather than a touch.
        tap("Full screen")
        until("fullscreen") { app.onAllNodesWithContentDescription("Leave full screen").fetchSemanticsNodes().isNotEmpty() }
        guest.sendChat("popcorn?")
        guest.blast("🔥")
        until("toast and blast") { app.shows("popcorn?") && app.shows("🔥") }
        tap("Reactions")
        repeat(3) { tick() }
        app.onNodeWithText("😂").performSemanticsAction(SemanticsActions.OnClick)
        until("Bob sees the blast") { guest.room()!!.blasts.any { it.emoji == "😂" } }
        app.onNodeWithText("+").performSemanticsAction(SemanticsActions.OnClick)
        repeat(3) { tick() }
        app.onNodeWithText("👍").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(DEFAULT_BLASTS + "👍", SettingsStore(app.activity).state.value.ui.blastEmojis)
        tap("Room")
        repeat(5) { tick() }
        app.onNode(hasSetTextAction()).performTextInput("ok")
        tick()
        tap("Send")
        until("Bob reads it") { guest.room()!!.chat.any { it.text == "ok" } }
        tap("Done")
        tap("Play")
        tap("Leave full screen")
        until("Bob playing from 40 s") { bob()!!.playing && bob()!!.timeSec > 40.5 }
        until("the drift meter") { app.shows("in sync") }
    }

    @Test
    fun aSeekWhilePlayingMovesTheOtherPlayerAtOnce() {
        // With "wait until ready" and "wait for slow loaders" off, a seek doesn't pause the room: a
        // jump under the hard-seek band must still move the other player, not just trim its rate.
        val bob = hostAndJoin(rulesOff = listOf(1, 2))
        useLink(media.url("/clip.wav").toString())
        until("both players ready") { bob()?.ready == true && app.shows("connected") }
        app.onNodeWithContentDescription("Play").performClick()
        until("Bob playing") { bob()!!.playing && bob()!!.timeSec > 1.0 }
        repeat(20) { tick() }
        val nonce = host.syncEngine!!.lastSeekNonce
        bob()!!.seek(bob()!!.timeSec + 2.0)
        until("the seek at the host") { host.syncEngine!!.lastSeekNonce != nonce }
        // Within a second the host's player has jumped: its engine reads it near the room's clock.
        repeat(10) { tick() }
        assertEquals(0.0, host.syncEngine!!.drift, 0.5)
    }

    @Test
    fun aSeekDragTakenOverByAnotherGestureLetsGoOfTheDot() {
        // A parent gesture takes the pointer mid-drag, as a sheet or pager does: the drag is
        // cancelled, not ended.
        var taken = false
        app.activity.setContent {
            CNorTheme(true, false) {
                Box(Modifier.pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) awaitPointerEvent(PointerEventPass.Initial).changes.forEach { if (taken) it.consume() }
                    }
                }) { Timeline(timeSec = 0.0, durationSec = 100.0, enabled = true, onSeek = {}) }
            }
        }
        app.onRoot().performTouchInput { down(center); moveTo(Offset(width * 2f, centerY)) }
        app.await("1:40")
        taken = true
        app.onRoot().performTouchInput { moveBy(Offset(-10f, 0f)); up() }
        repeat(3) { tick() }
        assertFalse(app.shows("1:40"))
    }

    /** A silent mu-law WAV: media3 reads its length, and with no decoder for it the player
     *  runs on its own clock. */
    private fun wav(seconds: Int, rate: Int = 8000): ByteArray {
        val data = rate * seconds
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(7).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(data).array()
    }
}
