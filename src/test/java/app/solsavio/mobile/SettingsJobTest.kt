/*
 * Opens Settings from Home, changes the display name, the one switch and the language, and follows
 * a link. It then recreates the activity and checks that each change was saved and read back.
 * Switching the language also flips the layout to right to left, which is checked through the back
 * button's bounds.
 */
package app.solsavio.mobile

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 3: Settings, from Home; each change is saved and read back by a new activity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w412dp-h915dp")
class SettingsJobTest {
    @get:Rule(order = 0) val server = StandIn.rule()
    @get:Rule(order = 1) val english = englishUi()
    @get:Rule(order = 2) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun settingsChangesApplyAtOnceAndSurviveARestart() {
        app.await("Start a room")
        app.onNodeWithContentDescription("Settings").performClick()
        app.await("Version 0.3.12")
        // The name field is found by its current text, the default name, and replaced rather than
        // appended to.
        app.onNodeWithText("Viewer").performTextReplacement("Mina")
        // The screen has a single toggleable node. After one click and a restart, it must read
        // off.
        app.onNode(isToggleable()).performClick()
        app.onNodeWithText("Telegram").performScrollTo().performClick()
        // Robolectric records the started intent rather than opening it, and its data is the link.
        assertEquals("https://telegram.example/alexsample", shadowOf(app.activity).nextStartedActivity.dataString)

        app.onNodeWithText("فارسی").performScrollTo().performClick()
        // The version line in the new language shows that the UI switched at once, without a
        // restart.
        app.await("نسخه 0.3.12")
        // Right to left: the back button now sits on the right half.
        val back = app.onNodeWithContentDescription("برگشت").fetchSemanticsNode()
        // The back button's left edge past half the root width puts it on the right half.
        assertTrue(back.boundsInRoot.left > app.onRoot().fetchSemanticsNode().size.width / 2)
        app.onNodeWithContentDescription("برگشت").performScrollTo().performClick()
        app.await("اتاق بساز")

        // Recreating the activity makes the following checks read values from storage rather than
        // from the screen just shown.
        app.activityRule.scenario.recreate()
        app.await("اتاق بساز")
        app.onNodeWithContentDescription("تنظیمات").performClick()
        // The replaced name is what the name field now holds.
        app.await("Mina")
        app.onNode(isToggleable()).assertIsOff()
    }
}
