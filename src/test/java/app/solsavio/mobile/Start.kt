package app.solsavio.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.solsavio.mobile.i18n.Lang
import app.solsavio.mobile.i18n.translate
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): launches MainActivity under Robolectric with the stand-in server running
 * (unless -Dcnor.server=off), lets the gate finish, prints the screen reached and writes
 * target/cnor-start.png. Not part of the plain test run (no *Test name).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w412dp-h915dp")
class Start {
    @get:Rule(order = 0)
    val server = if (System.getProperty("cnor.server") == "off") object : ExternalResource() {} else StandIn.rule()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * True when the key's text shows in any language, so the check holds whichever Lang the app is
     * using.
     */
    private fun shows(key: String) = Lang.entries.any { app.shows(translate(it, key)) }

    @Test
    fun start() {
        // Each screen's title key is paired with the label printed for it. first picks the
        // earliest listed match, so order only affects the print.
        val screens = listOf("home.host" to "Home", "gate.offlineTitle" to "offline gate page",
            "gate.disabledTitle" to "disabled gate page", "gate.updateRequiredTitle" to "update card")
        app.awaitThat("the gate to finish", 60_000) { screens.any { shows(it.first) } }
        repeat(20) { app.step() }
        println("CNor start: reached the ${screens.first { shows(it.first) }.second}")
        // Draws the whole window at its laid-out size into an ARGB bitmap. PNG is lossless, so
        // quality 100 has no effect. The target directory must already exist, since outputStream
        // creates no directories.
        val root = app.activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/cnor-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("CNor start: screenshot in target/cnor-start.png")
    }
}
