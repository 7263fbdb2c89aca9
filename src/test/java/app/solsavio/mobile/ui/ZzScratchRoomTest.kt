package app.solsavio.mobile.ui

import androidx.activity.compose.setContent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.solsavio.mobile.MainActivity
import app.solsavio.mobile.i18n.Lang
import app.solsavio.mobile.i18n.LocalLang
import app.solsavio.mobile.net.RoomRules
import app.solsavio.mobile.ui.theme.CNorTheme
import androidx.compose.runtime.CompositionLocalProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ZzScratchRoomTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun show(log: MutableList<String>) {
        val vm = RoomViewModel(ApplicationProvider.getApplicationContext())
        val chat = listOf(
            ChatLine("CNor", "x joined", 1.0, "system", "joined", JSONObject().put("name", "bob")),
            ChatLine("bob", "hello there", 2.0, reactions = mapOf("🔥" to listOf("alice", "bob"))),
            ChatLine("alice", "hi bob", 3.0, reply = ReplyRef("bob", "hello there", at = 2.0)),
        )
        val room = JoinState.InRoom("Movie night", "alice", "ABCD", "pw", true, RoomRules(),
            roster = listOf(RosterEntry("host", "alice", true, true), RosterEntry("g1", "bob", false, false)), chat = chat)
        rule.activity.runOnUiThread {
            rule.activity.setContent {
                CompositionLocalProvider(LocalLang provides Lang.EN) {
                    CNorTheme(true, false) {
                        RoomScreen(room, "alice", vm, { s, r -> log += "send:$s:${r?.text}" }, { l, e -> log += "react:${l.text}:$e" },
                            { log += "ready" }, { log += "link:$it" }, { log += "copy:$it" }, { log += "leave" },
                            { log += "rules:$it" }, { log += "tuning" }, { id, b -> log += "kick:$id:$b" },
                            DEFAULT_BLASTS, false, { log += "emojis:$it" })
                    }
                }
            }
        }
        rule.waitForIdle()
    }

    @Test @org.robolectric.annotation.Config(qualifiers = "w400dp-h1600dp") fun roomScreen() {
        val log = mutableListOf<String>()
        show(log)
        rule.waitForIdle()
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        rule.onNodeWithText("bob joined").assertExists()
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
        rule.onNodeWithText("ABCD").performClick()
        rule.onNodeWithText("I'm ready!").performClick()
        rule.onAllNodesWithText("hello there", useUnmergedTree = true)[0].performClick()
        rule.onNodeWithText("Write a reply...").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("yo")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.onNodeWithText("hi bob").performTouchInput { longClick() }
        rule.waitForIdle()
        rule.onNodeWithText("React").assertExists()
        rule.onNodeWithText("👏").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("2").performClick()
        rule.onNodeWithText("Viewers").performClick()
        rule.onNodeWithContentDescription("Kick and ban").performClick()
        rule.onNodeWithContentDescription("Room settings").performClick()
        rule.onNodeWithText("Done").assertExists()
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText("Done").performClick()
        println("LOG " + log.joinToString(" | "))
        assertEquals(listOf("copy:ABCD:pw", "ready", "send:yo:hello there", "react:hi bob:👏", "react:hello there:🔥", "kick:g1:true", "rules:RoomRules(everyoneControls=false, requireReady=true, pauseOnBuffer=true, followSlowest=false)"), log)
    }

    @Test fun linkDialog() {
        val log = mutableListOf<String>()
        show(log)
        rule.onNodeWithText("Pick a video").performClick()
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("http://127.0.0.1:9/a.mp4")
        rule.onNodeWithText("Add link").performClick()
        rule.onNodeWithContentDescription("Leave").performClick()
        println("LOG " + log.joinToString(" | "))
        assertEquals(listOf("link:http://127.0.0.1:9/a.mp4", "leave"), log)
    }

    @Test fun fullscreen() {
        val log = mutableListOf<String>()
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        val vm = RoomViewModel(ctx)
        val msgs = androidx.compose.runtime.mutableStateOf(listOf(ChatLine("bob", "hello there", 2.0)))
        rule.activity.runOnUiThread {
            val state = RoomPlayerState(androidx.media3.exoplayer.ExoPlayer.Builder(rule.activity).build(), vm)
            rule.activity.setContent {
                CompositionLocalProvider(LocalLang provides Lang.EN) {
                    CNorTheme(true, false) {
                        FullscreenStage(state, emptyList(), "Film", msgs.value, listOf(BlastEvent(1, "🔥", "bob")), "alice", DEFAULT_BLASTS, false, false,
                            { log += "ready" }, { log += "exit" }, { s, r -> log += "send:$s:${r?.text}" }, { l, e -> log += "react:${l.text}:$e" },
                            { log += "fire:$it" }, { log += "emojis:${it.size}" }, { log += "done:$it" })
                    }
                }
            }
        }
        rule.waitForIdle()
        msgs.value = msgs.value + ChatLine("bob", "new line", 5.0)
        rule.waitForIdle()
        rule.onNodeWithText("new line").assertExists()
        rule.onNodeWithContentDescription("Reactions").performClick()
        System.err.println("TREE " + rule.onRoot(useUnmergedTree = true).printToString())
        rule.onNodeWithText(DEFAULT_BLASTS[0]).performClick()
        rule.onNodeWithText("+").performClick()
        rule.onAllNodesWithText("👍")[0].performClick()
        rule.onNodeWithContentDescription("I'm ready!").performClick()
        rule.onNodeWithContentDescription("Room").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("yo")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.onNodeWithContentDescription("Done").performClick()
        rule.mainClock.advanceTimeBy(4000)
        rule.onRoot().performClick()
        rule.onNodeWithContentDescription("Leave full screen").performClick()
        println("LOG " + log.joinToString(" | "))
        assertEquals(listOf("done:1", "fire:😂", "emojis:7", "ready", "send:yo:null", "exit"), log)
    }
}
