package app.solsavio.mobile

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1: the launch gate, from the app's start with the stand-in config served. */
@RunWith(RobolectricTestRunner::class)
class GateJobTest {
    /** The config each test starts with, by test name; the stand-in file unless named here. */
    private val configs = mapOf(
        "offlinePageRetryChecksAgainAtOnce" to null,
        "disabledPageShowsItsMessageAndCloseFinishes" to android(""""enabled": false, "message": "Closed for repairs""""),
        "updateCardAcceptOpensDownloadUrlAndDeclineFinishes" to
            android(""""minVersion": "0.3.13", "downloadUrl": "https://downloads.example/cnor-0.3.13.apk""""),
        "updateCardWithoutDownloadUrlOpensTheFallback" to android(""""minVersion": "0.4""""),
    )

    @get:Rule(order = 0) val server = TestRule { base, d ->
        StandIn.rule(configs.getOrDefault(d.methodName, StandIn.defaultConfig)).apply(base, d)
    }
    @get:Rule(order = 1) val english = englishUi()
    @get:Rule(order = 2) val app = createAndroidComposeRule<MainActivity>()

    private fun android(fields: String) = """{"android": {$fields}, "announcements": []}"""

    private fun openedLink(): String {
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString!!
    }

    @Test
    fun configOkOpensHomeWithItsAnnouncements() {
        app.await("Start a room")
        app.await("Welcome")
    }

    @Test
    fun offlinePageRetryChecksAgainAtOnce() {
        app.await("Can't reach CNor")
        StandIn.server.setConfig(StandIn.defaultConfig)
        val clicked = app.mainClock.currentTime
        app.onNodeWithText("Try again").performClick()
        // Well inside the 8 s wait before the loop's own next check.
        while (!app.shows("Start a room")) {
            app.step(10)
            assertTrue("Home within 5 s of Retry", app.mainClock.currentTime - clicked < 5_000)
        }
    }

    @Test
    fun disabledPageShowsItsMessageAndCloseFinishes() {
        app.await("CNor is unavailable")
        app.await("Closed for repairs")
        app.onNodeWithContentDescription("Close").performClick()
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun updateCardAcceptOpensDownloadUrlAndDeclineFinishes() {
        app.await("Update available")
        app.onNodeWithText("Yes, update").performClick()
        assertEquals("https://downloads.example/cnor-0.3.13.apk", openedLink())
        app.onNodeWithText("No").performClick()
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun updateCardWithoutDownloadUrlOpensTheFallback() {
        app.await("Update available")
        app.onNodeWithText("Yes, update").performClick()
        assertEquals("https://downloads.example/", openedLink())
    }
}
