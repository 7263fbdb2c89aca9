package app.solsavio.mobile.net

import app.solsavio.mobile.StandIn
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** checkGate against bodies served by the stand-in, and the localized texts it reads. */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    @get:Rule val server = StandIn.rule()

    /**
     * A null body makes the server answer 404. 0.3.12 is the app version compared with minVersion.
     */
    private fun gate(body: String?): GateResult {
        StandIn.server.setConfig(body)
        return runBlocking { checkGate("0.3.12", retries = 0) }
    }

    @Test
    fun checkGateReadsEachResultFromTheConfig() {
        val ok = gate("""{"announcements": [{"id": "a", "title": "Hi", "body": {"fa": "ب", "en": "B"}}]}""")
        assertEquals(GateReason.OK, ok.reason)
        // A plain-string title fills both languages, and the absent field is empty in both. The
        // body keeps its fa and en texts apart.
        assertEquals(listOf(Announcement("a", LocalizedText("", ""), LocalizedText("Hi", "Hi"), LocalizedText("ب", "B"))), ok.announcements)
        // Disabling wins over the version check; a blank downloadUrl is none.
        assertEquals(GateResult(GateReason.DISABLED, "M", downloadUrl = "https://d.example/"),
            gate("""{"android": {"enabled": false, "minVersion": "9", "message": "M", "downloadUrl": "https://d.example/"}}"""))
        // minVersion 1.0 is above 0.3.12, so an update is required.
        assertEquals(GateResult(GateReason.UPDATE_REQUIRED, "U"),
            gate("""{"android": {"minVersion": "1.0", "message": "U", "downloadUrl": " "}}"""))
        // An unparseable body gives OFFLINE, the same as a 404.
        assertEquals(GateReason.OFFLINE, gate("not json").reason)
    }

    @Test
    fun checkGateRetriesBeforeItReportsOffline() = runBlocking {
        StandIn.server.setConfig(null)
        val start = System.nanoTime()
        assertEquals(GateReason.OFFLINE, checkGate("0.3.12", retries = 2, retryDelayMs = 300).reason)
        // 600_000_000 ns is the two 300 ms waits, so the check cannot return sooner.
        assertTrue("two waits between three attempts", System.nanoTime() - start >= 600_000_000)
        // The config returns 250 ms in, during the first 500 ms wait. The second attempt sees it,
        // so the check ends OK instead of OFFLINE.
        val late = async { checkGate("0.3.12", retries = 2, retryDelayMs = 500) }
        delay(250)
        StandIn.server.setConfig(StandIn.defaultConfig)
        assertEquals(GateReason.OK, late.await().reason)
    }

    @Test
    fun aCheckCancelledByItsLoopReportsNothing() = runBlocking {
        // As GateLoop's stop or retryNow cancels a check whose last fetch is under way.
        val results = ArrayList<GateResult>()
        // The job is cancelled before checkGate runs, so the call must end by cancellation and the
        // += never runs.
        launch { cancel(); results += checkGate("0.3.12", retries = 0) }.join()
        assertEquals(emptyList<GateResult>(), results)
    }

    @Test
    fun versionsCompareByNumericSegments() {
        val update = { min: String -> gate("""{"android": {"minVersion": "$min"}}""").reason == GateReason.UPDATE_REQUIRED }
        // Segments compare as numbers: 0.3.9 is below 0.3.12 although it sorts higher as text. A
        // trailing .0, a non-numeric segment and an empty string require no update.
        assertEquals(List(6) { false }, listOf("0.3.12", "0.3.12.0", "0.3.9", "0.2.99", "0.3.x", "").map(update))
        // 0.10 is above 0.3.12 because 10 > 3. A nonzero extra segment also counts as newer.
        assertEquals(List(4) { true }, listOf("0.3.13", "0.10", "1", "0.3.12.1").map(update))
    }

    @Test
    fun pickFallsBackToTheOtherLanguageWhenBlank() {
        val both = LocalizedText("ف", "e")
        // Any code but en picks fa, so de gets the Persian text.
        assertEquals(listOf("e", "ف", "ف"), listOf(both.pick("en"), both.pick("fa"), both.pick("de")))
        assertEquals(listOf("ف", "e"), listOf(LocalizedText("ف", "").pick("en"), LocalizedText("", "e").pick("fa")))
    }
}
