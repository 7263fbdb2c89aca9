/*
 * Drives Home in MainActivity under Robolectric. It checks the presence count, the rotating
 * announcements, the theme toggle saved to SettingsStore, the buttons that open other screens, the
 * donate link, and an announcement list that shrinks while shown. The rules run in their order
 * numbers, so the server and the English UI are in place before the activity starts.
 */
package app.solsavio.mobile

import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.solsavio.mobile.data.SettingsStore
import app.solsavio.mobile.net.Announcement
import app.solsavio.mobile.net.LocalizedText
import app.solsavio.mobile.ui.AnnouncementsPanel
import app.solsavio.mobile.ui.theme.CNorTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 2: Home, reached through the gate with the stand-in config and presence. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w412dp-h915dp")
class HomeJobTest {
    @get:Rule(order = 0) val server = StandIn.rule()
    @get:Rule(order = 1) val english = englishUi()
    @get:Rule(order = 2) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsPresenceRotatesAnnouncementsAndSavesTheTheme() {
        app.await("1 online")
        app.await("Welcome")
        app.await("Synced playback", 30_000)
        // Each pair is a toggle's description and the theme it saves. The order assumes the app
        // starts dark: the first click saves light and the second goes back to dark.
        for ((toggle, saved) in listOf("Switch to light mode" to "light", "Switch to dark mode" to "dark")) {
            app.onNodeWithContentDescription(toggle).performClick()
            // The clicked description vanishing shows the theme has recomposed. Only then does a
            // new SettingsStore read what was saved.
            app.awaitThat("'$toggle' gone") { app.onAllNodesWithContentDescription(toggle).fetchSemanticsNodes().isEmpty() }
            assertEquals(saved, SettingsStore(app.activity).state.value.ui.theme)
        }
    }

    @Test
    fun homeButtonsOpenTheirScreensAndDonateItsLink() {
        app.await("Announcements")
        // Node finders are searched again on each click, so building them before the loop still
        // matches after every return to Home.
        for ((open, shown) in listOf(
            app.onNodeWithText("Start a room") to "Room rules",
            app.onNodeWithText("Join a room") to "Room code",
            app.onNodeWithContentDescription("Settings") to "Display name",
        )) {
            open.performClick()
            app.await(shown)
            assertFalse(app.shows("Announcements"))
            app.onNodeWithContentDescription("Back").performClick()
            app.await("Announcements")
        }
        app.onNodeWithContentDescription("Support CNor").performClick()
        // Robolectric records the started intent instead of opening it, and the link is the
        // intent's data.
        assertEquals("https://donate.example/cnor", shadowOf(app.activity).nextStartedActivity.dataString)
    }

    @Test
    fun announcementsShrinkingUnderTheShownOneKeepTheCardUp() {
        // A state-backed list of three items, each with "News n" as its text, so reassigning it
        // recomposes the panel.
        var list by mutableStateOf((1..3).map { Announcement("$it", LocalizedText("", ""), LocalizedText("News $it", "News $it"), LocalizedText("", "")) })
        app.activity.setContent { CNorTheme(true, false) { AnnouncementsPanel(list) } }
        app.await("News 3", 30_000)
        // The list is cut to one item while the third is on screen, so the panel must fall back to
        // the item left.
        list = list.take(1)
        app.awaitThat("the card on the one left") { app.shows("News 1") && !app.shows("News 3") }
    }
}
