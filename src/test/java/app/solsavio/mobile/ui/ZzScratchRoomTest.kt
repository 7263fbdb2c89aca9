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
@org.robolectric.annotation.Config(qualifiers = "w400dp-h1600dp")
class ZzScratchRoomTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun roomScreen() {
        val log = mutableListOf<String>()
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
        rule.onNodeWithText("bob joined").assertExists()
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
        rule.onNodeWithText("Pick a video").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("http://127.0.0.1:9/a.mp4")
        rule.onNodeWithText("Add link").performClick()
        rule.onNodeWithContentDescription("Leave").performClick()
        println("LOG " + log.joinToString(" | "))
        assertEquals(listOf("copy:ABCD:pw", "ready", "send:yo:hello there", "react:hi bob:👏", "react:hello there:🔥", "kick:g1:true", "rules:RoomRules(everyoneControls=false, requireReady=true, pauseOnBuffer=true, followSlowest=false)", "link:http://127.0.0.1:9/a.mp4", "leave"), log)
    }
}
