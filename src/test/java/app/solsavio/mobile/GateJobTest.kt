package app.solsavio.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the launch gate, from the app's start with the stand-in config served. */
@RunWith(RobolectricTestRunner::class)
class GateJobTest {
    @get:Rule(order = 0) val server = StandIn.rule()
    @get:Rule(order = 1) val english = englishUi()
    @get:Rule(order = 2) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun configOkOpensHomeWithItsAnnouncements() {
        app.await("Start a room")
        app.await("Welcome")
    }
}
