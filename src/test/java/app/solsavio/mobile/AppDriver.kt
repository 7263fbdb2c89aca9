package app.solsavio.mobile

import android.content.Context
import android.os.Looper.getMainLooper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import app.solsavio.mobile.ui.JoinState
import app.solsavio.mobile.ui.RoomViewModel
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/*
 * Shared by the tests that drive MainActivity. The app's ambient animations never end, so Compose
 * never idles on its own: the test clock is stepped by hand.
 */

/** Starts the app in English (the stored language; Persian is the app's default). */
fun englishUi() = object : ExternalResource() {
    override fun before() {
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("cnor.settings", Context.MODE_PRIVATE)
            .edit().putString("ui.lang", "en").commit()
    }
}

typealias AppRule = AndroidComposeTestRule<*, *>

/** Advances the app's clock by [ms] and lets background threads run a little. */
fun AppRule.step(ms: Long = 100) {
    mainClock.autoAdvance = false
    mainClock.advanceTimeBy(ms)
    Thread.sleep(10)
}

fun AppRule.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Steps the clock until [text] shows, or fails after [timeoutMs] of real time. */
fun AppRule.await(text: String, timeoutMs: Long = 20_000) = awaitThat("'$text' shown", timeoutMs) { shows(text) }

fun AppRule.awaitThat(what: String, timeoutMs: Long = 20_000, check: () -> Boolean) {
    mainClock.autoAdvance = false
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!check()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
        step()
    }
}

/** Like [awaitThat], also running the main looper's clock, which the room's own timers use. */
fun AppRule.awaitRoom(what: String, timeoutMs: Long = 20_000, check: () -> Boolean) =
    awaitThat(what, timeoutMs) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)); check() }

fun RoomViewModel.room() = state.value as? JoinState.InRoom
